/*
 * Runs the main map editing screen, where taps on the crosshair or the floating button become
 * edits to the current geometry held in App. App also holds the map, the geometry list, the
 * current polygon and the cluster manager. The retained AwesomeMapFragment keeps this screen's
 * editing state: crosshair mode and operation, selected points, previews and track mode. That
 * state survives rotation while the activity itself is rebuilt. Start-up runs onCreate, init,
 * initializeViews and initFragments. When the map is ready, the fragment calls initMapViews, which
 * loads the stored session through loader 400 and CursorSessionLoader, or loads a file or geo link
 * from the launching intent; search, autosave status, purchases, local broadcasts and a
 * once-a-minute connection poll feed further UI updates.
 */
package com.privotec.measuremap.main;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Visibility;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import butterknife.ButterKnife;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.AwesomeInfoWindowAdapter;
import com.privotec.measuremap.crosshair.CrosshairOperationDrawable;
import com.privotec.measuremap.custom.AwesomeGeometriesList;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeRadialProgress;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.AwesomeSpenView;
import com.privotec.measuremap.custom.AwesomeTrackBtn;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.FloatingActionButton;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.fragments.BufferDialogFragment;
import com.privotec.measuremap.fragments.ColorPickerPopupWindow;
import com.privotec.measuremap.fragments.DeleteMBTilesDialogFragment;
import com.privotec.measuremap.fragments.ExportDialogFragment;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.fragments.MapOfflinerProgressDialogFragment;
import com.privotec.measuremap.fragments.PincisionDialogFragment;
import com.privotec.measuremap.fragments.ProgressDialogFragment;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.fragments.SpotIconPicker;
import com.privotec.measuremap.fragments.TrackModeDialogFragment;
import com.privotec.measuremap.grids.AwesomeGridFieldView;
import com.privotec.measuremap.imageutils.AddressWorker;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.imageutils.StaticMapFetcher;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.inapppurchase.IabResult;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.inapppurchase.Purchase;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.Place;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.places.AwesomePlacesCursor;
import com.privotec.measuremap.places.PlaceProvider;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.tiles.MBTilesOfflineProvider;
import com.privotec.measuremap.utils.AltitudeGetter;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.TextIconGenerator;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.plattysoft.leonids.ParticleSystem;
import com.rey.material.widget.Switch;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.engine.SpenHoverListener;
import com.samsung.android.sdk.pen.engine.SpenPenDetachmentListener;
import com.shaji.android.custom.AwesomeCardView;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.SystemBarTintManager;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import com.sothree.slidinguppanel.AwesomeSlidingUpPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base for the main map screen. It wires the map, settings and search fragments, prefs,
 * local broadcasts, the optional S Pen drawing layer and first-run dialogs, and acts as the
 * listener for most of its own views.
 * <p>
 * Base screen for the map. It binds the main layout and wires every toolbar, crosshair, search and
 * floating button to this activity or to inline listeners.
 * <p>
 * Base for the main map screen. It routes clicks, long clicks and map, drawer and preference
 * callbacks to the shared App state. It keeps the toolbar toggles, the crosshair mode and track
 * mode in step with the map fragment.
 * <p>
 * Base screen that acts as the listener for map, panel, drawer, settings and preference events.
 * The annotated fields are view bindings.
 * <p>
 * This base activity tracks the map crosshair: live previews while it moves, the distance and
 * heading readout, and tap handling for each crosshair operation.
 * <p>
 * Shared base for the main map screen. It handles menu actions, dialogs, search queries, snackbar
 * messages and clearing stored data.
 * <p>
 * This is the abstract base of the main map screen. It implements the map, drawer, panel,
 * preference and loader callbacks in one class.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements
		ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener,
		ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
		LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator,
		AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener,
        DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Application object shared by the whole screen: it holds the map, the geometry list, the
	 * current polygon, the cluster manager and the fused location client. init assigns it first,
	 * so almost every method below assumes it is set. The lifecycle methods check it for null,
	 * since they may run before init finishes.
	 */
	protected App app;

	private static final String TAG = "MainActivity";
	/**
	 * True only on the first launch after install. init reads "is-first-install" and writes false
	 * right after, so the help question, the spot tutorial and the S Pen tutorial appear once.
	 */
	protected boolean isFirstInstall;

	/**
	 * Built on the first showStats call and reused afterwards. tvStats1, tvStats2 and
	 * skillProgress point into its custom view and are refreshed each time the dialog is shown.
	 */
	MaterialDialog statsDialog;
	TextView tvStats1, tvStats2;
	AwesomeRadialProgress skillProgress;

	/**
	 * Sliding bottom toolbar. Its expanded state is written to "toolbar-bottom-open" by saveState
	 * in onDestroy and applied again on a fresh start. Its slide callbacks lift the floating
	 * buttons and the hint by up to 50dp.
	 */
	@Bind(R.id.toolbar_bottom)
	AwesomeSlidingPanelLayout mToolbarBottom;

	/**
	 * Column of show/hide toggles. It counts as open when its X translation is 0. When hidden it
	 * is shifted by its own width: to the left, or to the right in right-to-left layouts.
	 */
	@Bind(R.id.toolbar_showhide_sv)
	ScrollView svToolbarShowHide;

	/**
	 * Shows "saving..." while loader 300 runs, and the time of the last autosave once a sync
	 * loader or the App listener reports it.
	 */
	@Bind(R.id.autosave_tv)
	TextView tvAutosave;

	/**
	 * Card with the area and perimeter lines. updatePolygonMeasuresBox shows it only while App has
	 * polygons.
	 */
	@Bind(R.id.info_top_rl)
	AwesomeCardView cvInfoTop;
	/**
	 * Top toolbar card. On KitKat and later its top margin grows by the status bar inset, because
	 * the bars are made translucent in init.
	 */
	@Bind(R.id.toolbar_top_rl)
	AwesomeCardView cvToolbarTop;

	/**
	 * Perimeter and area lines of the info card. The text for both comes from
	 * updatePolygonMeasuresBox.
	 */
	@Bind(R.id.info_top_perimeter_tv)
	TextView infoTopPerimeter;
	@Bind(R.id.info_top_area_tv)
	TextView infoTopArea;

	/**
	 * Floating button that works as a second trigger for the crosshair. A tap runs the current
	 * operation, a long press adds a point at the user's location, and a horizontal drag opens the
	 * operation menu on release.
	 */
	@Bind(R.id.slideme_rl)
	AwesomeMagicButton mSlideMeBtn;

	// Views - Crosshair widgets
	@Bind(R.id.crosshair_rl)
	CrosshairRelativeLayout rlCrosshair;
	/**
	 * Distance from the reference point to the crosshair; crosshairSubtitle below shows the
	 * heading in degrees. updateCrosshair hides both when there is nothing to measure from.
	 */
	@Bind(R.id.crosshair_distance)
	TextView crosshairTitle;
	@Bind(R.id.crosshair_angle)
	TextView crosshairSubtitle;

	/**
	 * Badge for the active tile provider. onMapProviderChanged sets it and hides it for provider
	 * 0.
	 */
	@Bind(R.id.map_provider_iv)
	ImageView ivMapProvider;
	/**
	 * Turns with the camera bearing and is invisible at bearing 0. A tap animates the camera back
	 * to bearing 0 and tilt 0.
	 */
	@Bind(R.id.compass_iv)
	ImageView ivCompass;
	/**
	 * Hint for the current operation and selection step. updateHelpText fills it, and it is hidden
	 * when "is-slideme-help" is off.
	 */
	@Bind(R.id.main_help_tv)
	TextView tvHelp;
	@Bind(R.id.scale_bar)
	AwesomeScaleBar mScaleBar;

	/**
	 * Public container around the map. It reports pan, zoom, rotate and tap gestures, and it also
	 * hosts the S Pen drawing layer.
	 */
	@Bind(R.id.map_relative_layout)
	public MapWrapperLayout mapWrapperLayout;

	/**
	 * Track mode button. Its animated progress shows how far the current timed round has gone, and
	 * it is shown only when the retained fragment marks it visible.
	 */
	@Bind(R.id.track_mode_btn)
	AwesomeTrackBtn btnTrackMode;

	/**
	 * Root for snackbars. On KitKat and later it is padded by the status bar height and the bottom
	 * inset.
	 */
	@Bind(R.id.main_above_rl)
	RelativeLayout rlMainAbove;

	/**
	 * Toolbar buttons from here on route their clicks to onClick. updateToolbarButtonColors tints
	 * them white or dark grey, depending on the map type and the transparent toolbar setting.
	 */
	@Bind(R.id.menu_snapshot)
	ToolbarImageButton btnSnapshot;

	@Bind(R.id.menu_clear_pins)
	ToolbarImageButton btnClearMap;

	@Bind(R.id.menu_undo)
	ToolbarImageButton btnUndo;

	@Bind(R.id.menu_redo)
	ToolbarImageButton btnRedo;

	@Bind(R.id.menu_ib)
	ToolbarImageButton ibMenu;
	/**
	 * Taken from mToolbarBottom.getHeaderExpanded() in initializeViews. A tap collapses or expands
	 * the panel, and the icon turns from 0 to 180 degrees as the panel slides.
	 */
	ToolbarImageButton ibExpandToolbar;

	@Bind(R.id.menu_my_location)
	ToolbarImageButton btnMyLocation;

	@Bind(R.id.menu_help)
	ToolbarImageButton ibHelp;

	/**
	 * Cycles the crosshair mode between polygon, route and spot on tap. Its icon shows the current
	 * mode.
	 */
	@Bind(R.id.menu_crosshair_mode)
	protected ToolbarImageButton btnCrosshairMode;

	@Bind(R.id.menu_search)
	ToolbarImageButton btnSearch;

	@Bind(R.id.menu_lock_polygon)
	ToolbarImageButton btnLockPolygon;

	@Bind(R.id.menu_polygons)
	ToolbarImageButton btnGeometries;

	@Bind(R.id.toolbar_bottom_map_extensions)
	ToolbarImageButton btnMapExtensions;

	/**
	 * Two segments, map and satellite. onCheckedChanged sets the map type from them, and
	 * onMapTypeChanged sets them back from the preference with the listener detached.
	 */
	@Bind(R.id.main_map_type_srg)
	AwesomeSegmentedGroup mMapTypeGroup;

	/**
	 * Child 0 is the normal toolbar and child 1 the search field. When child 1 has finished
	 * animating in, the soft keyboard is opened.
	 */
	@Bind(R.id.toolbar_top_vs)
	ViewSwitcher vsToolbarControls;
	/**
	 * Search field. Its text watcher switches the dropdown and runs suggestion queries, and the
	 * search key handles coordinates or place names.
	 */
	@Bind(R.id.toolbar_et_search)
	RobotoEditText etSearch;
	/**
	 * The mic and the clear button share one slot, and only one of them is visible at a time. The
	 * search text decides which one, and the mic needs voice recognition to be available.
	 */
	@Bind(R.id.search_voice_btn)
	ImageButton btnVoiceSearch;
	/* REFERENCES TO UI */
	@Bind(R.id.search_clear_ib)
	ImageButton ibClearSearch;

	@Bind(R.id.settings_ib)
	ToolbarImageButton ibSettings;

	/**
	 * Opens or closes the toggle column. Its selected state means the column is open.
	 */
	@Bind(R.id.toolbar_bottom_showhide_ib)
	ToolbarImageButton ibShowHide;

	@Bind(R.id.nav_view)
	NavigationView mNavigationView;

	/**
	 * The start drawer holds the navigation menu and the end drawer holds settings. The Menu and
	 * Back keys and local broadcasts also open and close them.
	 */
	@Bind(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;

	/**
	 * Header views of the navigation drawer: a static map image and an address line, both for the
	 * crosshair position. updateMenuHeader fills them.
	 */
	ImageView mMenuHeaderBackground;
	TextView mMenuHeaderText;

	/**
	 * Five toggles whose selected state mirrors the show-crosshair, show-polygons, show-labels,
	 * show-pins and show-holes preferences. They are set from the stored values in initializeViews
	 * and flipped in onClick.
	 */
	@Bind(R.id.toolbar_show_crosshair_ib)
	ImageButton ibShowCrosshair;
	@Bind(R.id.toolbar_show_polygons_ib)
	ImageButton ibShowPolygons;
	@Bind(R.id.toolbar_show_labels_ib)
	ImageButton ibShowLabels;
	@Bind(R.id.toolbar_show_pins_ib)
	ImageButton ibShowPins;
	@Bind(R.id.toolbar_show_holes_ib)
	ImageButton ibShowHoles;

	/**
	 * Button that opens or closes the color picker popup. onColorsChanged refreshes it.
	 */
	@Bind(R.id.main_color_picker)
	ColorPickerButtonView mColorPicker;

    private Bundle mSavedInstanceState;

	// Preferences
	protected SharedPreferences privatePrefs;
	/**
	 * Purchase
	 */
	private IabHelper mInAppHelper;

	/**
	 * Whether extra maps are unlocked. It starts from "extra-maps-purchased", the billing
	 * callbacks update it, and saveData writes it back.
	 */
	private boolean mExtraMapsPurchased;

	/**
	 * Bundle keys for saved instance state. init reads the translation keys with -1 as the value
	 * for absent, and onSaveInstanceState writes the search panel flag and the toggle column
	 * translation.
	 */
	private static final String KEY_LAST_POSITION = "last-camera-position";
	private static final String KEY_SEARCH_PANEL_VISIBLE = "search-panel-visible";
	private static final String KEY_SLIDEME_MENU_TRANS = "slideme-menu-translation";
	private static final String KEY_TOOLBAR_SHOWHIDE_TRANS = "showhide-translation";

	/**
	 * Tag of the pincision dialog. It is used to show the dialog and, after a rotation, to find
	 * the retained instance again in initFragments.
	 */
	private static final String PINCISION_FRAGMENT_TAG = "pincision-frag";
	/**
	 * Job id that refreshes the measures box; Job handles only id 0.
	 */
	static final int JOB_UPDATE_TOTAL_MEASURE_BOX = 0;

	private static final int CROSSCROLL_OFFSET = 1;

	int previousZoom;

	/**
	 * Mirror of "preview-crosshair-operation", read in init and in onSharedPreferenceChanged. When
	 * false, the add, insert and move previews draw nothing.
	 */
	private boolean mPreviewEnabled;

	/**
	 * Set on every updateCrosshair call and cleared when the start drawer opens. The header's
	 * static map and address are therefore fetched again only after the crosshair has been
	 * refreshed.
	 */
	private boolean needPlaceUpdate = true;

	/**
	 * One-shot flag that lets a tap on the floating button run the crosshair action even when
	 * crosshair pin taps are turned off. handleCrosshairClick clears it.
	 */
	private boolean isSlideMeTap;
	/**
	 * True when the activity was launched with ACTION_VIEW. loadLastSession then tries the
	 * intent's data before the stored session.
	 */
	private boolean isOpenFile;

	/**
	 * Limits the "my location off" error to one message per outage. It is cleared once the message
	 * has shown and set again when a track step finds the location shown.
	 */
	private boolean showMyLocationOffMsg = true;

    /* MAP STUFF */
    private AwesomeMapFragment mMapFragment;

	/* SEARCH STUFF */
	SearchDropdownFragment mSearchFragment;
	/**
	 * Settings fragment found by id in the layout rather than created here. Preference and map
	 * type handlers forward updates to it.
	 */
	private SettingsFragment mSettingsFragment;

	/**
	 * Drawing layer over the map, created only when the S Pen feature is enabled. Otherwise it
	 * stays null.
	 */
	private AwesomeSpenView mSpenView;

	/**
	 * Set while the floating button is dragged. On release a drag opens the operation menu, while
	 * a tap or long press clears the flag.
	 */
	private boolean wasScrolling;

	GroundOverlay backgroundOverlay;

    /**
     * Particle effect of the floating button. It is recreated on each touch down, follows drags
     * and stops emitting on touch up.
     */
    private ParticleSystem mParticleSystem;

	/**
	 * About dialog, built on first use by getAboutDialog and reused afterwards.
	 */
	private Dialog aboutDialog;

	private TrackModeDialogFragment mTrackModeDialog;

	/**
	 * Reused and reset on each show. It retains its instance, so initFragments recovers it by tag
	 * after a rotation.
	 */
	private PincisionDialogFragment mPincisionDialog;

	/**
	 * Confirm-exit dialog, built on the first Back press that reaches it and reused afterwards.
	 */
	private MaterialDialog mFinishDialog;

	/**
	 * Icon of the floating button, drawn for the current crosshair operation. During a split the
	 * button shows a split icon instead.
	 */
	private CrosshairOperationDrawable mCrosshairOpDrawable;

	/**
	 * Shared label generator for search results and geo links. Style 5 and the description alpha
	 * and size preferences are applied before each use.
	 */
	private TextIconGenerator locationIcon;

	/**
	 * Source of the status bar height and the bottom inset. The insets pad the layout, and
	 * initMapViews checks the bottom inset when choosing map padding.
	 */
	private SystemBarTintManager tintManager;

	/**
	 * Request code of the purchase flow. onActivityResult and purchaseExtraMaps write the same
	 * value as the literal 5000.
	 */
	private static final int RC_PURCHASE_EXTRA_MAPS = 5000;

	/**
	 * Created lazily by showMapExtensionsPicker. Billing callbacks refresh it only when it exists.
	 */
	private MapExtensionsPicker mMapExtensionsPicker;
	private static final int REQUEST_CODE_VOICE_SEARCH = 400;

	/**
	 * Built on the first loss of connection and reused, and dismissed by the polling thread when
	 * the connection returns.
	 */
	private MaterialDialog connectionLostDialog;

	/**
	 * Alphabet for RandomString. The static block fills its 36 entries with the digits 0 to 9
	 * followed by lowercase a to z.
	 */
	private static final char[] symbols = new char[36];

	/**
	 * Request code passed to the Play services error dialog when the services are missing or out
	 * of date.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Limit on undo steps in a row: doUndo refuses once app.undoPointer reaches 30, and each redo
	 * lowers the pointer by one.
	 */
	private static final int UNDO_COUNT = 30;

	// "lat, lng" decimal coordinates
	private static final Pattern patternLatLng = Pattern
			.compile("^(\\-?\\d+(\\.\\d+)?)\\s*,\\s*(\\-?\\d+(\\.\\d+)?)$");

	/**
	 * Two degree-minute-second values joined by a comma, using º, ' and " as separators; the
	 * closing " is optional only on the second value. For example 47º6'3.5",8º12'0 matches. A
	 * match is only logged, and the camera does not move.
	 */
	private static final Pattern patternDms = Pattern
			.compile("^(\\-?\\d+(\\.\\d+)?)º(\\-?\\d+(\\.\\d+)?)'(\\-?\\d+(\\.\\d+)?)\"\\s*,\\s*(\\-?\\d+(\\.\\d+)?º(\\-?\\d+(\\.\\d+)?)'(\\-?\\d+(\\.\\d+)?)\"?)$");

	/**
	 * Destroyed flag for API levels below 17, set in onDestroy and read by isReallyDestroyed.
	 */
	private boolean isDestroyed = false;

	/**
	 * Checked once in initializeViews. When false, the mic button never shows and voice search
	 * shows a toast instead.
	 */
	private boolean mHasVoiceSearch;

	/**
	 * Shows the connection lost dialog at most once per map fragment. The fragment flag is set
	 * before posting, so later offline transitions do nothing. Posting to the UI thread lets the
	 * polling thread call this method.
	 */
	private void showConnectionLostDialog() {
		if (!mMapFragment.connectionErrorDialogShown) {
			mMapFragment.connectionErrorDialogShown = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Skips the dialog once the activity is destroyed, because a dialog cannot
						// be shown on a finished window.
						if (!isReallyDestroyed()) {
							// Built on the first call and kept, so a later call and the reconnect
							// handler both work on one instance.
							if (connectionLostDialog == null) {
								connectionLostDialog = new MaterialDialog.Builder(
										BaseMainActivity.this)
										.setTitle(
												getString(R.string.connection_lost))
										.setMessage(
												getString(R.string.connection_lost_sum))
										.setCancelOnTouchOutside(true)
										.setPositiveButton(
												getString(R.string.ok),
												new MaterialDialog.OnClickListener() {

													@Override
													public boolean onClick(
															MaterialDialog dialog,
															int which) {
														return true;
													}
												}).create();
							}
							if (!connectionLostDialog.isShowing()) {
								connectionLostDialog.show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Result of the last poll. It starts true, so the first offline result counts as a transition
	 * and shows the dialog.
	 */
	private boolean hadConnection = true;
	/**
	 * Cleared in onPause and set in onResume. While it is false the thread keeps waking every
	 * minute but skips the check.
	 */
	private boolean canCheckConnection = true;
	/**
	 * Ends the polling loop. onDestroy sets it, and so does the first return to online, so polling
	 * stops after one offline-to-online cycle.
	 */
	private boolean stopConnectionChecker = false;
	// polls the connection state once a minute until stopped
	private Thread mConnectionThread = new Thread() {
		public void run() {
			// Marks the thread as started, so onResume does not call start again; a Thread can be
			// started only once.
			connectionThreadRunning = true;
			try {
				while (!stopConnectionChecker) {

					if (canCheckConnection) {
						// This check runs on the polling thread, not the UI thread. Only the
						// dialog and snackbar work is posted to the UI thread.
						if (Utils.hasActiveInternetConnection(BaseMainActivity.this)) {
							if (!hadConnection) {
								runOnUiThread(new Runnable() {
									public void run() {
										if (connectionLostDialog != null) {
											connectionLostDialog.dismiss();
										}
										showSnackBar(getString(R.string.back_online));
									};
								});
								stopConnectionChecker = true;
							}
							hadConnection = true;
						} else {
							// Only the change from online to offline shows the dialog. Repeated
							// offline polls change nothing.
							if (hadConnection) {
								hadConnection = false;
								// check for this transition from online to
								// offline
								showConnectionLostDialog();
							}
						}
						Logger.i(TAG, "has internet connection " + hadConnection);
					}

					// Waits 60,000 ms on the thread's own monitor. The interrupt from onDestroy
					// ends the wait early, and the loop then sees the stop flag.
					synchronized (this) {
						try {
							wait(60 * 1000);
						} catch (InterruptedException ex) {
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};
	/**
	 * Tutorial driver created in init after the views exist. The crosshair, spot and Back key
	 * handlers advance it or cancel it.
	 */
	public Tutorials mTutorials;
	private boolean connectionThreadRunning = false;
	/**
	 * Saved translation of the toggle column, -1 when there is none. Only 0, which means it was
	 * open, makes the first layout place the column open again.
	 */
	float transShowHide = -1;
	float transSlideMe = -1;
	/**
	 * Progress dialog of the tile fetch service. TileFetcherReceiver creates it from the first
	 * progress result.
	 */
	private MapOfflinerProgressDialogFragment mMapOfflinerDialog;
	ColorPickerPopupWindow mColorPickerPopup;
	/**
	 * Operation menu of radio items with ids cop_*. Its check listener is where a menu choice
	 * becomes mMapFragment.crosshairOp.
	 */
	MagicMenuPopupWindow mMagicMenuPopup;

	// S Pen
	private boolean mSpenDetached = false;
	/**
	 * Breaks the loop between the help switch and its preference. The switch handlers clear it
	 * before writing, so onSharedPreferenceChanged does not set the switch back; it then sets the
	 * flag again, so a change made elsewhere updates the switch.
	 */
	private boolean handleHelpSwitch = true;
	/**
	 * Main-thread handler for timed track mode. onPause and stopTrackMode remove the runnable from
	 * it.
	 */
	Handler mTrackModeHandler = new Handler();  
	/**
	 * Runs once per second while timed tracking is on. trackModeRoundTime counts ticks, and when
	 * it reaches trackModeTime a point is added at the last fused location and the count restarts.
	 * With trackModeTime 5, ticks 1 to 4 show 20, 40, 60 and 80 percent, and tick 5 adds a point
	 * and shows 100. The runnable stops posting itself when trackModeTime is 0 or the location is
	 * hidden.
	 */
	Runnable trackModeRunnable = new Runnable() { 
		@Override
		public void run() { 

			if (app.isUserLocationShown()) {

				if (mMapFragment.trackModeTime > 0) {
					float maxTime = mMapFragment.trackModeTime;
					// Pre-increment, so the first tick counts as 1 and the progress computed below
					// already includes this tick.
					float currentTime = ++mMapFragment.trackModeRoundTime;

					if (mMapFragment.trackModeRoundTime >= mMapFragment.trackModeTime) {
						Location l = app.mMyFusedLocation.getLastLocation();
						if (l != null) {
							addPolygonPoint(new LatLng(l.getLatitude(), l
									.getLongitude()));
						}
						mMapFragment.trackModeRoundTime = 0;
					}

					// Uses currentTime, read before the reset, so the round that adds a point ends
					// at 100 percent rather than 0.
					int progress = (int) ((currentTime / maxTime) * 100.0);
					Logger.i(TAG, "here's the time progress: " + progress);
					btnTrackMode.setAnimatedProgress(progress);

					showMyLocationOffMsg = true;
					mTrackModeHandler.postDelayed(trackModeRunnable, 1000);
				}
			} else {
				// While the location is hidden the runnable is not posted again, so timed tracking
				// pauses until toggled. The error shows once.
				if (showMyLocationOffMsg) {
					showErrorMessage(getString(R.string.my_location_off));
				}
				showMyLocationOffMsg = false;
			}
		}
	};

	private int currentSoundId = -1;
	/**
	 * Spot icon id chosen in the spot dialog. It starts from "default-spot-icon", and picking an
	 * icon also stores it as the new default.
	 */
	private int currentSpotIcon = 0;

	/**
	 * One player reused for every sound. It is reset before each new source, so a new sound cuts
	 * off the previous one, and it is released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Local broadcast receiver registered in init with the eight actions, and unregistered in
	 * onDestroy.
	 */
	private Receiver receiver;

	private IntentFilter intentFilter;

        /**
         * Handles the inventory query started after billing setup. With a logged-in user, the
         * Parse "Purchases" class is searched by username and sku first. A record marks extra maps
         * as bought and stores its payload. No record, with no error or with Parse's
         * object-not-found code 101, falls back to verifyAndSavePurchase. Without a user, the
         * inventory is checked directly.
         */
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				final Inventory inventory) {
			Logger.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mInAppHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				// A failed query leaves mExtraMapsPurchased at its stored value and only shows an
				// error dialog.
				complain("Failed to query inventory: " + result);
				return;
			}

			Logger.d(TAG, "Query inventory was successful.");
			if (app.mUsername != null) {// check on Parse first
				ParseQuery<ParseObject> query = ParseQuery
						.getQuery("Purchases");
				query.whereEqualTo("username", app.mUsername);
				query.whereEqualTo("sku", "mmp_extra_maps");
				query.setLimit(1);
				query.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> list, ParseException e) {
						if (list != null && list.size() > 0) {
							privatePrefs
									.edit()
									.putString("developer-payload",
											list.get(0).getString(
													"developerPayload"))
									.commit();

							mExtraMapsPurchased = true;
							saveData();
							if (mMapExtensionsPicker != null) {
								mMapExtensionsPicker.update();
							}
						} else {
							if (e == null || e.getCode() == 101) {
								verifyAndSavePurchase(inventory);
							}
						}
					}
				});
			} else {
				verifyAndSavePurchase(inventory);
			}

			// Logged before the Parse lookup has answered; that lookup finishes later on its own
			// callback.
			Logger.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Result of the purchase flow. A failure with response code 7 still marks extra maps as
		// bought; any other failure shows an error. A success must carry the payload that
		// purchaseExtraMaps stored. For the extra maps sku it is then saved locally, recorded on
		// Parse, and its payload written to the preferences.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mInAppHelper == null)
				return;

			if (result.isFailure()) {
				// Response 7 is the only failure that unlocks the feature. It refreshes the picker
				// like a success does, but records nothing on Parse.
				if (result.getResponse() == 7) {
					mExtraMapsPurchased = true;
					saveData();
					if (mMapExtensionsPicker != null) {
						mMapExtensionsPicker.update();
					}
				} else {
					complain("Error purchasing: " + result);
				}
				return;
			}
			// A payload other than the one stored before the flow started is rejected with an
			// error, and nothing is unlocked.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Logger.d(TAG, "Purchase successful.");

			if (purchase.getSku().equals("agrommp_extra_maps")) {
				Logger.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				alert("Thank you for buying Extra Maps, we hope you enjoy our product.");
				mExtraMapsPurchased = true;
				saveData();

				savePurchase(purchase);

				privatePrefs
						.edit()
						.putString("developer-payload",
								purchase.getDeveloperPayload()).commit();

				if (mMapExtensionsPicker != null) {
					mMapExtensionsPicker.update();
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Consumption callback. It only logs a success or shows an error for a failure, and
		// changes no purchase state.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mInAppHelper == null)
				return;

			if (result.isSuccess()) {
				Logger.d(TAG, "Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result);
			}

			Logger.d(TAG, "End consumption flow.");
		}
	};

	static {
		// Index 0 gives '0' and 9 gives '9'; index 10 gives 'a' and 35 gives 'z', so each index
		// maps to one distinct character.
		int indx;
		for (indx = 0; indx < 10; ++indx)
			symbols[indx] = (char) ('0' + indx);
		for (indx = 10; indx < 36; ++indx)
			symbols[indx] = (char) ('a' + indx - 10);
	}

    /**
     * The enter transition and the theme must be set before super.onCreate so the window picks
     * them up. The saved state is then handed to init, which does the rest of the set-up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setupTransitions();
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        init(savedInstanceState);
    }



	/**
	 * Orders start-up: App fields and screen size first, then preferences, the local receiver,
	 * views and fragments. Restored or default crosshair state follows, then deferred layout work,
	 * version and first-run dialogs, billing, analytics or map view restore, tutorials and S Pen.
	 * Views must exist before crosshair state is set, because setCrosshairOperation reads the menu
	 * popup and mMapFragment, which initializeViews creates.
	 */
	private void init(final Bundle savedInstanceState) {
		app = (App) getApplication();
		// Registers this activity as the App's listener for map, measure and save events.
		// onDestroy removes it again.
		app.resetCounts();
		app.setApplicationListener(this);
		
		app.mDeviceType = getResources().getInteger(R.integer.device_type);
		
		Resources res = getResources();
		app.themeColor = res.getColor(R.color.colorPrimary);
		app.themeColorHalf = res.getColor(R.color.colorPrimaryHalf);

		// Get device resolution
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13. Older versions fall back to the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point p = new Point();
            display.getSize(p);
            app.mScreenWidth = p.x;
            app.mScreenHeight = p.y;
        } else {
			app.mScreenWidth = display.getWidth();
			app.mScreenHeight = display.getHeight();
		}

		// translucent navigation and status bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// All settings of this screen live in one private file, "prefs_settings". The map fragment
		// opens the same file by name.
		privatePrefs = getSharedPreferences("prefs_settings", Activity.MODE_PRIVATE);
		isFirstInstall = privatePrefs.getBoolean("is-first-install", true);
		app.mIsCacheTile = privatePrefs.getBoolean("cache-map", false);
		app.mHDTiles = privatePrefs.getBoolean("hd-tiles", false);
		privatePrefs.registerOnSharedPreferenceChangeListener(this);
		// Written right after being read, so isFirstInstall is true for this launch only, even if
		// the app is killed before onDestroy.
		privatePrefs.edit().putBoolean("is-first-install", false).commit();
		
		mPreviewEnabled = privatePrefs.getBoolean("preview-crosshair-operation", false);
		mExtraMapsPurchased = privatePrefs.getBoolean("extra-maps-purchased", false);

		// Five actions from getIntentFilter plus three added here, so Receiver gets eight actions
		// to dispatch.
		intentFilter = getIntentFilter();
		intentFilter.addAction("com.privotec.measuremap.action.PARSE_PUSH_RECEIVED");
		intentFilter.addAction("com.privotec.agromeasuremappro.action.CHECK_POLYGON_CONTAINED");
		intentFilter.addAction("com.privotec.agromeasuremappro.action.SHOW_DIALOG");

		receiver = new Receiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilter);
		
		// Must come before onTransparentToolbar and everything else below, since they use the
		// bound views, mMapFragment and mMagicMenuPopup.
		initializeViews();
		onTransparentToolbar(privatePrefs.getBoolean("transparent-toolbar", false));
		
		String action = getIntent().getAction();
		isOpenFile = action != null && action.equals(Intent.ACTION_VIEW);
		
		// True while this screen is alive. onDestroy writes false.
		privatePrefs.edit().putBoolean("is-app-open", true).commit();
		
		// PUSH
		try {
			// A push payload in the launching intent is opened without a dialog. When the intent
			// has no extras, getExtras() returns null, and the exception sends control to the
			// catch block. The catch shows a pending stored payload in a dialog.
			readParsePush(getIntent().getExtras().getString("com.parse.Data"), false);
		} catch (Exception e) {
			if (privatePrefs.getBoolean("has-parse-push", false)) {
				readParsePush(privatePrefs.getString("parse-json", null), true);
			}
		}
		
		// Recreated after a configuration change. Toolbar translations, the mode icon, the search
		// panel and the operation are restored from the bundle and the retained fragment.
		if (savedInstanceState != null) {
			transShowHide = savedInstanceState.getFloat(KEY_TOOLBAR_SHOWHIDE_TRANS, -1);
			transSlideMe = savedInstanceState.getFloat(KEY_SLIDEME_MENU_TRANS, -1);
			updateCrosshairModeSettings();
			if (savedInstanceState.getBoolean(KEY_SEARCH_PANEL_VISIBLE, false)) {
				showSearchView();
			}
			// Re-applies the retained operation without notifying the menu listener. The
			// listener's side effects, such as the lock dialog on a mode change, therefore do not
			// run again.
			setCrosshairOperation(mMapFragment.crosshairOp, false);
		} else {
			// Fresh start: polygon mode with plain add, both for pincision and for the visible
			// operation.
			mMapFragment.crosshairMode = Constants.CrosshairMode.MODE_POLYGON;
			mMapFragment.pincisionMode = Constants.CrosshairOp.OP_ADD;
			setCrosshairOperation(Constants.CrosshairOp.OP_ADD);
		}

		// Runs once after the first layout, when the column width is known. It places the toggle
		// column, then removes itself, using the API 16 method name when it is available.
		svToolbarShowHide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					svToolbarShowHide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					@SuppressWarnings("deprecation")
					ViewTreeObserver obs = svToolbarShowHide.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
				float transX = -svToolbarShowHide.getWidth();
				if (Utils.hasRtl(app)) {
					transX = -transX;
				}
				// A column 200 px wide gets translation -200 (or +200 right-to-left), unless the
				// saved state said it was open, which gives 0.
				svToolbarShowHide.setTranslationX(transShowHide == 0 ? 0 : transX);
				ibShowHide.setSelected(transShowHide == 0);
				
				// The pane follows "toolbar-bottom-open" only on a fresh start; after recreation
				// it is left as it is.
				if (savedInstanceState == null) {
					if (privatePrefs.getBoolean("toolbar-bottom-open", true)) {
						mToolbarBottom.expandPane();
					} else {
						mToolbarBottom.collapsePane();
					}
				}
				onShowScaleBar(privatePrefs.getBoolean("show-scale-bar", true));
			}
		});

        // Check last version
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            // Shows what's new when the stored "last-version", which defaults to 1, is below the
            // installed versionCode, then stores the new code. An install with versionCode 1 never
            // shows it, and each later upgrade shows it once.
            boolean isNewVersion = privatePrefs.getInt("last-version", 1) < info.versionCode;
            if (isNewVersion) {
                Dialog d = getWhatsNewDialog();
                if (d != null) {
                    d.show();
                }
                privatePrefs.edit().putInt("last-version", info.versionCode).commit();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		// Offers the help screen once, on the first launch. Yes opens HelpActivity.
		if (isFirstInstall) {
			new MaterialDialog.Builder(this)
					.setTitle(getString(R.string.need_help))
					.setMessage(getString(R.string.need_help_msg))
					.setCancelOnTouchOutside(true)
					.setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
						@Override
						public boolean onClick(MaterialDialog dialog, int id) {
							startHelpActivity();
							return true;
						}
					})
					.setNegativeButton(getString(R.string.no_thanks), new MaterialDialog.OnClickListener() {
						@Override
						public boolean onClick(MaterialDialog dialog, int id) {
							return true;
						}
					}).create().show();
		}
		
		initInAppPurchase();
		
		// Analytics are sent only on a fresh start. On recreation initFragments has already taken
		// the map from the retained fragment, so the map views are wired here, without waiting for
		// onMapReady, and without reloading the session.
		if (savedInstanceState == null) {
            // ANALYTICS
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
            Map<String, String> dimensions = new HashMap<>();
            dimensions.put("appName", app.appNameEng);
            ParseAnalytics.trackEventInBackground("AppOpens", dimensions, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Logger.e(TAG, e.getMessage() + " - code=" + e.getCode());
                    }
                }
            });
        } else {
            initMapViews(app.mMap, false);
        }
		
		
		// TUTORIAL
		mTutorials = new Tutorials(this);
		// The spot tutorial starts only on the first launch; later launches leave mTutorials idle.
		if (isFirstInstall) {
			mTutorials.startSpotTutorial();
		}
		
		// S Pen feature
		initSPen();
	}
	
	/**
	 * Reuses fragments that survived recreation and adds them otherwise. A found map fragment
	 * already has its map, so app.mMap is refreshed from it; a new fragment sets app.mMap later in
	 * onMapReady. The settings fragment is only looked up, and the pincision dialog is found by
	 * tag.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.map_fragment);
		if (f == null) {
			Logger.i(TAG, "Map fragment not found, creating new one...");
			mMapFragment = AwesomeMapFragment.newInstance();
			fm.beginTransaction()
					.replace(R.id.map_fragment, mMapFragment, "map-fragment")
					.commit();
		} else {
			mMapFragment = (AwesomeMapFragment) f;
			app.mMap = mMapFragment.getMap();
		}
		mSettingsFragment = (SettingsFragment) fm.findFragmentById(R.id.settings_fragment);

		Fragment f2 = fm.findFragmentById(R.id.search_dropdown_fl);
		if (f2 == null) {
			Logger.i(TAG, "Search fragment not found, creating new one...");
			mSearchFragment = new SearchDropdownFragment();
			fm.beginTransaction()
					.replace(R.id.search_dropdown_fl, mSearchFragment, "search-dropdown-fragment")
					.commit();
		} else {
			mSearchFragment = (SearchDropdownFragment) f2;
		}
		Logger.i(TAG, "onCreate");
		
		mPincisionDialog = (PincisionDialogFragment) fm.findFragmentByTag(PINCISION_FRAGMENT_TAG);
		
	}
	
	/**
	 * On Lollipop and later the window fades in over 500 ms. Older versions get no enter
	 * transition.
	 */
	private void setupTransitions() {
		if (Utils.hasLollipop()) {
			Fade fade = new Fade(Visibility.MODE_IN);
			fade.setDuration(500);
			getWindow().setEnterTransition(fade);
		}
	}
	
	// NAVIGATION VIEW
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		
		// close drawer when item is tapped
		mDrawerLayout.closeDrawer(Gravity.START);

		// Drawer items share ids with the toolbar handlers. onMenuItemSelected always returns
		// true, so every item counts as handled.
		return onMenuItemSelected(menuItem, id);
	}
	
	// S PEN
	private void initSPen() {
		{
            // Starts the Spen SDK and asks whether feature 0 is enabled. An unsupported exception
            // may end the set-up early. Any other exception shows a toast and continues with the
            // feature off.
            Spen spenPackage = new Spen();
            boolean isFeatureEnabled = false;
            try {
                spenPackage.initialize(this);
                isFeatureEnabled = spenPackage
                        .isFeatureEnabled(0);
            } catch (SsdkUnsupportedException e) {
                if (processUnsupportedException(e) == true) {
                    return;
                }
            } catch (Exception e1) {
                Toast.makeText(BaseMainActivity.this, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
            }

			/*
             * If the device does not support SPen, isFeatureEnabled() will
			 * return false.
			 */
            if (isFeatureEnabled) {
                // The draw tutorial dialog appears only on the first launch of a device that
                // supports the pen.
                if (isFirstInstall) {
                    showSPenDrawTutorialDialog();
                }
                
                // A layer from an earlier call is removed first, so only one pen view sits over
                // the map.
                if (mSpenView != null) {
                    mapWrapperLayout.removeView(mSpenView);
                }
                mSpenView = new AwesomeSpenView(this);
                mSpenView.setPenDetachmentListener(new SpenPenDetachmentListener() {

                    @Override
                    public void onDetached(boolean detached) {
                        // mSpenDetached is the negation of the callback flag. When the flag is
                        // true the layer is hidden and ignores touches, and the crosshair returns
                        // if enabled. When it is false the layer takes touches, the crosshair
                        // hides and the operation switches to pen.
                        mSpenDetached = !detached;
                        if (detached) {
                        	// attached
                            mSpenView.setVisibility(View.GONE);
                            mSpenView.setHandleTouch(false);
                            rlCrosshair.clearAnimation();
                            if (privatePrefs.getBoolean("show-crosshair", true)) {
                                rlCrosshair.setVisibility(View.VISIBLE);
                            } 
                            Toast.makeText(BaseMainActivity.this, "SPen attached", Toast.LENGTH_LONG).show();
                        } else {
                            mSpenView.setVisibility(View.VISIBLE);
                            mSpenView.setHandleTouch(true);

                            rlCrosshair.clearAnimation();
                            rlCrosshair.setVisibility(View.GONE);
                            
                            
                            setCrosshairOperation(Constants.CrosshairOp.OP_PEN);

                            Toast.makeText(BaseMainActivity.this, "SPen detached", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                mSpenView.setBlankColor(Color.TRANSPARENT);
                // Hovering turns the raw screen point into a map position and draws the add
                // preview from the current polygon's last point. It only draws when the preview
                // preference is on.
                mSpenView.setHoverListener(new SpenHoverListener() {
                    @Override
                    public boolean onHover(View v, MotionEvent event) {
		            	// S PEN hovering
                    	int sx = (int) event.getRawX();
                    	int sy = (int) event.getRawY();
                    	
                    	LatLng centerPos = app.mMap.getProjection().fromScreenLocation(new Point(sx, sy));
                    	AwesomePolygon poly = app.mCurrentPolygon;
                    	if (poly != null) {
                    		showAddPreview(poly, centerPos);
                    	}
                        return true;
                    }
                });

                // Pen down starts a stroke: pen operation, crosshair hidden, preview cleared, a
                // polygon made if needed, then the first point added. Distances, pins and updates
                // are switched off so each move only appends. handleCrosshairTouchUp, called from
                // onUp, turns updates back on and saves.
                mSpenView.setOnActionListener(new AwesomeSpenView.OnActionListener() {

                    @Override
                    public void onDown(AwesomeSpenView view, boolean attached, float screenX, float screenY) {
                    	setCrosshairOperation(Constants.CrosshairOp.OP_PEN);
                        rlCrosshair.setVisibility(View.GONE);
                		clearPreview();

                        LatLng centerPos = app.mMap.getProjection()
                                .fromScreenLocation(new Point((int) screenX, (int) screenY));

                        mMapFragment.drawingStarted = true;
                        addShape();
                        AwesomePolygon currentPoly = app.mCurrentPolygon;
                        if (currentPoly != null) {
                            currentPoly.showDistances = false;
                            currentPoly.showPins = false;
                            currentPoly.canUpdate = false;
                            currentPoly.showPinsWhenUnlocked = false;

                            currentPoly.addPolygonPoint(new AwesomePoint(currentPoly, centerPos), false, false, false);
                            currentPoly.setPointsUi();
                            
                            playSound(R.raw.tick);
                        }
                    }

                    @Override
                    public void onMove(AwesomeSpenView view, boolean attached, float screenX, float screenY) {
                        LatLng centerPos = app.mMap.getProjection()
                                .fromScreenLocation(new Point((int) screenX, (int) screenY));
                        // force is true because the crosshair is GONE while the pen draws; without
                        // it the move would be ignored.
                        updateCrosshairOnMove(centerPos, true);
                    }

                    @Override
                    public void onUp(AwesomeSpenView view, boolean attached, float screenX, float screenY) {
                        // Passes false, so a pen stroke never advances the drag tutorial or
                        // refreshes the measures box on lift.
                        handleCrosshairTouchUp(false);
                    }
                });
                mSpenView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mapWrapperLayout.addView(mSpenView);
            }
        }
	}
	
	/**
	 * Tutorial dialog for pen drawing, with a custom layout and one button.
	 */
	private void showSPenDrawTutorialDialog() {
		new MaterialDialog.Builder(this)
				.setTitle("Draw Mode Tutorial")
				.setCustomView(R.layout.draw_mode_tutorial)
				.setPositiveButton(R.string.got_it, new MaterialDialog.OnClickListener() {
					@Override
					public boolean onClick(MaterialDialog dialog, int id) {
						return true;
					}
				})
				.create()
				.show();
	}
	
	/**
	 * Adds a 500 by 500 pixel grid field view to the map container and redraws it. Its click
	 * listener does nothing.
	 */
	private void initGridPolygon() {
		AwesomeGridFieldView view = new AwesomeGridFieldView(this);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		view.setLayoutParams(new RelativeLayout.LayoutParams(500, 500));
		mapWrapperLayout.addView(view);
		view.invalidate();
	}
	
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        // Every error type except 4 stops the S Pen setup
        int errType = e.getType();
        return errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED || errType == 2 || errType == 3 || errType != 4;
    }
	
	/**
	 * Parses a push payload with Jackson. Missing fields read as empty strings through
	 * path().asText(). Action "notification" either shows a dialog whose OK opens the store page
	 * named by param2 when param1 is "goToStore", or goes there directly without a dialog. Action
	 * "msg" shows the title and the HTML message.
	 */
	private void readParsePush(String pushJsonString, boolean showDialog) {
		try {
			if (pushJsonString != null) {
				ObjectMapper om = new ObjectMapper();
				JsonNode rootNode = om.readTree(pushJsonString);
				String action = rootNode.path("action").asText();
				final String param1 = rootNode.path("param1").asText();
				final String param2 = rootNode.path("param2").asText();
				String title = rootNode.path("title").asText();
		    	String message = rootNode.path("message").asText();
		    	
		    	if ("notification".equalsIgnoreCase(action)) {

		    		if (showDialog) {
		    			new MaterialDialog.Builder(BaseMainActivity.this)
		    					.setTitle(title)
		    					.setMessage(Html.fromHtml(message))
		    					.setCancelOnTouchOutside(true)
		    					.setNegativeButton(R.string.hide, null)
		    					.setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
		    						@Override
		    						public boolean onClick(MaterialDialog dialog, int id) {
		    							if ("goToStore".equals(param1)) {
		    								Utils.goToMarket(BaseMainActivity.this, param2);
		    							}
		    							return true;
		    						}
		    					})
		    					.create()
		    					.show();
		    		} else {
		    			if ("goToStore".equals(param1)) {
							Utils.goToMarket(BaseMainActivity.this, param2);
						}
		    		}
		    	} else if ("msg".equalsIgnoreCase(action)) {
		    		new MaterialDialog.Builder(BaseMainActivity.this)
							.setTitle(title)
							.setMessage(Html.fromHtml(message))
							.setCancelOnTouchOutside(true)
							.setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
								@Override
								public boolean onClick(MaterialDialog dialog, int id) {
									return true;
								}
							})
							.create()
							.show();
		    	}

		    	// Any payload that parses clears the pending flag, whatever its action. A null
		    	// string changes nothing, and parse errors are only printed.
		    	privatePrefs.edit().putBoolean("has-parse-push", false).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds a new dialog on every call. Subclasses may override it, and init accepts a null
     * result.
     */
    protected Dialog getWhatsNewDialog() {
        return new MaterialDialog.Builder(this)
                .setCustomView(getLayoutInflater().inflate(R.layout.whats_new, null))
                .setCancelOnTouchOutside(true)
                .setPositiveButton(R.string.got_it, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                })
                .create();
    }



    /**
     * Inflates the layout, binds views and creates fragments before anything uses them, then wires
     * every listener. The popup and the header views come before updateHelpText, which reads
     * mMapFragment.crosshairOp and the help preference. It ends by creating and starting the fused
     * location client, whose callback adds track points by distance.
     */
    private void initializeViews() {
        // Set the main view
        setContentView(R.layout.activity_main);
        // Binding must follow setContentView, or the annotated fields stay null.
        ButterKnife.bind(this);

        // Must come before the first read of mMapFragment below, in updateHelpText and the track
        // button set-up.
        initFragments();

        app.mOrientation = getResources().getConfiguration().orientation;
        mMagicMenuPopup = new MagicMenuPopupWindow(this, R.id.slideme_rg);
        ibExpandToolbar = (ToolbarImageButton) mToolbarBottom.getHeaderExpanded();
        mNavigationView.setItemIconTintList(getResources().getColorStateList(R.color.menu_item));

        View headerView = mNavigationView.getHeaderView(0);
        mMenuHeaderBackground = (ImageView) headerView.findViewById(R.id.menu_header_location_iv);
        mMenuHeaderText = (TextView) headerView.findViewById(R.id.menu_address_tv);
        mNavigationView.setNavigationItemSelectedListener(this);

        mMagicMenuPopup.setHelpSwitchCheckChangeListener(this);
        // Cleared before the stored value is put on the switch, so a preference event caused by
        // this first check does not write back to the switch.
        handleHelpSwitch = false;
        mMagicMenuPopup.setHelpChecked(privatePrefs.getBoolean("is-slideme-help", true));
        updateHelpText();

        mColorPicker.setOnClickListener(this);


        svToolbarShowHide.setVisibility(View.VISIBLE);

        // Drag and tap callbacks of the crosshair. Moves refresh the readout and previews, and the
        // first move ends step 1 of tutorial 0. In pen mode clustering is paused for the whole
        // stroke and turned back on at touch up.
        rlCrosshair.setOnActionListener(new CrosshairRelativeLayout.OnActionListener() {
            @Override
            public void onClick() {
                handleCrosshairClick();
            }

            @Override
            public void onMove(float x, float y, float oldX, float oldY) {
                updateCrosshairOnMove();
            }

            @Override
            public void onMoveStart() {
                // Clear the drawing tutorial
                if (mTutorials.getCurrentStep() == 1 &&
                        mTutorials.getCurrentTutorial() == 0) {
                    mTutorials.clearTutorial();
                }

                AwesomePolygon currentPoly = app.mCurrentPolygon;
                if (currentPoly != null && mMapFragment.crosshairOp == Constants.CrosshairOp.OP_PEN) {
                    app.canCluster = false;
                }
            }

            @Override
            public void onTouchUp(boolean wasMoving) {
                handleCrosshairTouchUp(wasMoving);
            }
        });

        // Toolbar controls in/out animation listener
        @SuppressWarnings("deprecation") Animation inAnimation = vsToolbarControls.getInAnimation();
        // Once the search field has finished sliding in (child 1), the keyboard is opened, so it
        // does not appear over the animation.
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (vsToolbarControls.getDisplayedChild() == 1) {
                    showSearchSoftKeyboard();
                }

            }
        });

        // compass action
        ivCompass.setOnClickListener(this);

        // fix system bar
        tintManager = new SystemBarTintManager(this);
        // Pads the root by the status bar height and the bottom inset, so controls are not drawn
        // under the translucent bars set in init.
        if (Utils.hasKitkat()) {
            rlMainAbove.setPadding(0, tintManager.getConfig().getStatusBarHeight(), 0, tintManager.getConfig().getPixelInsetBottom());

            int topInset = tintManager.getConfig().getPixelInsetTop(false);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cvToolbarTop.getLayoutParams();
            params.topMargin += topInset;
            cvToolbarTop.setLayoutParams(params);
        }

        // Init the switchbuttons from saved preferences
        ibShowLabels.setSelected(privatePrefs.getBoolean("show-labels", true));
        ibShowCrosshair.setSelected(privatePrefs.getBoolean("show-crosshair", true));
        ibShowHoles.setSelected(privatePrefs.getBoolean("show-holes", true));
        ibShowPins.setSelected(privatePrefs.getBoolean("show-pins", true));
        ibShowPolygons.setSelected(privatePrefs.getBoolean("show-polygons", true));

        ibShowCrosshair.setOnClickListener(this);
        ibShowLabels.setOnClickListener(this);
        ibShowHoles.setOnClickListener(this);
        ibShowPins.setOnClickListener(this);
        ibShowPolygons.setOnClickListener(this);

        cvToolbarTop.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_top));
        cvToolbarTop.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_to_top));
        cvToolbarTop.setAnimateOnVisibilityChange(true);

        btnTrackMode.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_bottom));
        btnTrackMode.setOutAnimation(AnimationUtils.loadAnimation(this,  R.anim.out_to_bottom));
        btnTrackMode.setAnimateOnVisibilityChange(true);

        cvInfoTop.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_to_left));
        cvInfoTop.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_left));
        cvInfoTop.setAnimateOnVisibilityChange(true);

        mToolbarBottom.setVisibilityInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_bottom));
        mToolbarBottom.setVisibilityOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_to_bottom));
        mToolbarBottom.setAnimateOnVisibilityChange(true);

        // Only phones let the user slide the bottom panel. On other device types it is expanded or
        // collapsed by code.
        mToolbarBottom.setSlidingEnabled(getResources().getInteger(R.integer.device_type) == Constants.DeviceType.TYPE_PHONE);

        // The crosshair starts hidden when "show-crosshair" was off.
        if (!ibShowCrosshair.isSelected()) {
            rlCrosshair.setVisibility(View.GONE);
        }

        ibExpandToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToolbarBottom.isExpanded()) {
                    mToolbarBottom.collapsePane();
                } else {
                    mToolbarBottom.expandPane();
                }
            }
        });

        mToolbarBottom.setOnPanelSlideListener(this);
        mDrawerLayout.setDrawerListener(this);
        btnClearMap.setOnClickListener(this);
        btnLockPolygon.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnRedo.setOnClickListener(this);
        btnSnapshot.setOnClickListener(this);
        btnMyLocation.setOnClickListener(this);
        btnGeometries.setOnClickListener(this);
        btnMapExtensions.setOnClickListener(this);
        btnCrosshairMode.setOnClickListener(this);
        ibShowHide.setOnClickListener(this);
        btnCrosshairMode.setOnLongClickListener(this);

        mMagicMenuPopup.setTrackModeClickListener(this);
        mMagicMenuPopup.setPincisionClickListener(this);
        mMagicMenuPopup.setSplitClickListener(this);

        // The track button shows only when the retained fragment says VISIBLE. Its default of -1
        // counts as hidden.
        if (btnTrackMode != null) {
            if (mMapFragment.trackButtonVisibility != View.VISIBLE) {
                btnTrackMode.setVisibility(View.GONE);
            } else {
                btnTrackMode.setVisibility(mMapFragment.trackButtonVisibility);
            }
        }

        // Turns a menu choice into the crosshair operation. Radio ids map to operations, with add
        // as the fallback. During track mode only add is accepted. Switching between add, circle
        // and rectangle while a polygon is open asks to lock it first; isChangingMode and
        // prevCrosshairOp let that dialog's cancel restore the old operation.
        mMagicMenuPopup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                clearPreview();

                mMapFragment.isChangingMode = false;
                int mode = Constants.CrosshairOp.OP_ADD;
                if (i == R.id.cop_add) {
                    mode = Constants.CrosshairOp.OP_ADD;
                } else if (i == R.id.cop_insert) {
                    mode = Constants.CrosshairOp.OP_INSERT;
                } else if (i == R.id.cop_move) {
                    mode = Constants.CrosshairOp.OP_MOVE;
                } else if (i == R.id.cop_delete) {
                    mode = Constants.CrosshairOp.OP_DELETE;
                } else if (i == R.id.cop_circle) {
                    mode = Constants.CrosshairOp.OP_SHAPE_CIRCLE;
                } else if (i == R.id.cop_rectangle) {
                    mode = Constants.CrosshairOp.OP_SHAPE_RECTANGLE;
                } else if (i == R.id.cop_info) {
                    mode = Constants.CrosshairOp.OP_INFO;
                } else if (i == R.id.cop_pen) {
                    mode = Constants.CrosshairOp.OP_PEN;
                }

                // Track mode only adds points, so any other choice is refused with a message and
                // the operation stays as it was.
                if (mMapFragment.isTrackModeStarted && mode != Constants.CrosshairOp.OP_ADD) {
                    showErrorMessage(getString(R.string.track_mode_only_add));
                } else {
                    mMapFragment.prevCrosshairOp = mMapFragment.crosshairOp;

                    // switching between add, circle and rectangle on a current polygon
                    if (app.mCurrentPolygon != null &&
                            (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_ADD
                                    || mMapFragment.crosshairOp == Constants.CrosshairOp.OP_SHAPE_CIRCLE
                                    || mMapFragment.crosshairOp == Constants.CrosshairOp.OP_SHAPE_RECTANGLE)
                            && (mode == Constants.CrosshairOp.OP_ADD
                            || mode == Constants.CrosshairOp.OP_SHAPE_CIRCLE
                            || mode == Constants.CrosshairOp.OP_SHAPE_RECTANGLE)
                            && mode != mMapFragment.crosshairOp) {
                        // Read by the lock dialog. Cancel then puts back prevCrosshairOp instead
                        // of keeping the new shape tool.
                        mMapFragment.isChangingMode = true;

                        if (mMapFragment.selectedPoint1 != null) {
                            mMapFragment.selectedPoint1.setSelected(false);
                        }
                        if (mMapFragment.selectedPoint2 != null) {
                            mMapFragment.selectedPoint2.setSelected(false);
                        }

                        mMapFragment.selectedPoint1 = null;
                        mMapFragment.selectedPoint2 = null;

                        showLockPolygonDialog(app.mCurrentPolygon);
                    }

                    // Insert, move and split build their own selections, so entering one of them
                    // from another operation drops any earlier selection.
                    if (mode != mMapFragment.crosshairOp &&
                            (mode == Constants.CrosshairOp.OP_INSERT || mode == Constants.CrosshairOp.OP_MOVE || mode == Constants.CrosshairOp.OP_SPLIT_POLYGON)) {
                        // clear the point selection
                        cancelPointSelection();
                    }

                    mMapFragment.crosshairOp = mode;

                    updateHelpText();

                    updateCrosshair();
                    updateSlideMeModeIcon();
                    hideSlideMeMenu();
                }
            }
        });

        // Operation icon with a 4dp stroke, converted to pixels. The floating button shows it
        // whenever no split is running.
        mCrosshairOpDrawable = new CrosshairOperationDrawable(Utils.convertDipToPixels(app, 4.0f));
        mSlideMeBtn.setImageDrawable(mCrosshairOpDrawable);
        updateSlideMeModeIcon();

        mHasVoiceSearch = Utils.hasVoiceSearch(this);

        // init search toolbar controls
        btnSearch.setOnClickListener(this);
        ibHelp.setOnClickListener(this);
        ibSettings.setOnClickListener(this);
        ibMenu.setOnClickListener(this);

        // Start the mic/clear buttons in the state that matches the current text. Blank or
        // whitespace-only text shows the mic, if voice search is available. Rotation 360 with
        // alpha 0 is the hidden pose the animations below move from and to.
        String searchText = etSearch.getText().toString();
        if (searchText.trim().equals("")) {
            // Set the controls (clear/mic) to the opposite state
            btnVoiceSearch.setVisibility(mHasVoiceSearch ? View.VISIBLE : View.GONE);
            btnVoiceSearch.setAlpha(1.0f);
            btnVoiceSearch.setRotation(0.0f);
            ibClearSearch.setVisibility(View.GONE);
            ibClearSearch.setAlpha(0.0f);
            ibClearSearch.setRotation(360.0f);
        } else {
            // Set the controls (clear/mic) to the opposite state
            ibClearSearch.setVisibility(View.VISIBLE);
            ibClearSearch.setAlpha(1.0f);
            ibClearSearch.setRotation(0.0f);
            btnVoiceSearch.setVisibility(View.GONE);
            btnVoiceSearch.setAlpha(0.0f);
            btnVoiceSearch.setRotation(360.0f);
        }

        // search edit text
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {

                    if (s.toString().trim().equals("")) {
                        // change view
                        if (mSearchFragment.getDisplayedChild() == 2) {
                            mSearchFragment.updateGeometries();
                        } else {
                            if (mSearchFragment.getDisplayedChild() != 0) {
                                mSearchFragment.setDisplayedChild(0);
                            }
                        }

                        if (mHasVoiceSearch) {
                            btnVoiceSearch.clearAnimation();
                            btnVoiceSearch.setVisibility(View.VISIBLE);
                            btnVoiceSearch.animate()
                                    .alpha(1.0f)
                                    .rotation(0.0f)
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .setListener(null);
                        }

                        // The clear button is made visible before it fades out, so the fade can be
                        // seen. onAnimationEnd then hides it.
                        ibClearSearch.setVisibility(View.VISIBLE);
                        ibClearSearch.clearAnimation();
                        ibClearSearch.animate()
                                .alpha(0.0f)
                                .rotation(360.0f)
                                .setDuration(300)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        ibClearSearch.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });

                    } else {
                        if (mHasVoiceSearch) {
                            btnVoiceSearch.animate()
                                    .alpha(0.0f)
                                    .rotation(360.0f)
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            btnVoiceSearch.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                        }

                        // Clear fades in whether or not voice search exists; the mic fades out
                        // only when it can show at all.
                        ibClearSearch.setVisibility(View.VISIBLE);
                        ibClearSearch.animate()
                                .alpha(1.0f)
                                .rotation(0.0f)
                                .setDuration(300)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(null);

                        // update only if not showing the current geometries
                        if (mSearchFragment.getDisplayedChild() != 2) {
                            if (mSearchFragment.getDisplayedChild() != 1) {
                                mSearchFragment.setDisplayedChild(1);
                            }

                            // Restarting loader 2 replaces any query still running, so only the
                            // latest text gets its suggestions shown.
                            queryPlaces(s.toString(), 2);
                        } else {
                            mSearchFragment.searchGeometries(s.toString());
                        }

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchView();
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Search key handling. "lat, lng" moves the camera when the latitude is strictly inside
        // ±86 and the longitude within ±180: "45.5, -73.6" moves it, while "88, 10" shows the
        // invalid message. DMS input is only logged. Anything else restarts loader 2 with the
        // query.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String query = etSearch.getText().toString();

                    Matcher m = patternLatLng.matcher(query);
                    if (m.matches()) {
                        // the query matches the lat/lng pattern
                        try {
                            // The pattern allows spaces around the comma. Double.parseDouble
                            // ignores leading and trailing whitespace, so " -73.6" still parses.
                            String[] coor = query.split(",");

                            Logger.i(TAG, "here's the LatLng pattern");

                            double lat = Double.parseDouble(coor[0]);
                            double lng = Double.parseDouble(coor[1]);

                            if (lat < 86.0
                                    && lat > -86.0
                                    && lng <= 180.0
                                    && lng >= -180.0) {
                                app.mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
                                resetCrosshair();
                                hideSearchView();
                            } else {
                                showErrorMessage(getString(R.string.invalid_search_latlng));
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        Matcher m2 = patternDms.matcher(query);
                        if (m2.matches()) {
                            // the query matches the DMS pattern

                            Logger.i(TAG, "here's the DMS pattern");

                        } else {
                            // check if it's a local place

                            Logger.i(TAG, "here's the place pattern");

                            Bundle data = new Bundle();
                            data.putString("query", query);
                            getSupportLoaderManager().restartLoader(2, data, BaseMainActivity.this);
                        }
                    }

                    // The keyboard is hidden and the action counted as handled for every search
                    // key press, whichever branch ran.
                    hideSoftKeyboard(etSearch);
                    handled = true;
                }
                return handled;
            }
        });

        etSearch.clearFocus();

        // Clearing the text runs the watcher, which brings back the mic and the default dropdown
        // view.
        ibClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                ibClearSearch.setVisibility(View.GONE);
            }
        });

        mSlideMeBtn.setOnClickListener(this);
        mSlideMeBtn.setInteractionListener(new FloatingActionButton.InteractionListener() {


            // Each scroll event adds e2.x − e1.x, the distance since touch down, to the current
            // translation. The particle emitter follows the button's centre.
            @Override
            public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float x = e2.getX() - e1.getX();
                float f = x + mSlideMeBtn.getTranslationX();
                mSlideMeBtn.setTranslationX(f);

                wasScrolling = true;

                float emitX = mSlideMeBtn.getX() + mSlideMeBtn.getWidth() / 2.0f;
                float emitY = mSlideMeBtn.getY() + mSlideMeBtn.getHeight() / 2.0f;
                mParticleSystem.updateEmitPoint((int) emitX, (int) emitY);
            }

            // A long press adds a point at the user's location, then moves the camera there at
            // zoom 17.
            @Override
            public void onLongPress() {
                // add a new point
                addPointToCurrentLocation();
                // see the user location
                showMyLocation();
                wasScrolling = false;
            }

            @Override
            public void onClick() {
                // The tap flag makes handleCrosshairClick act even when crosshair pin taps are off
                // in settings.
                isSlideMeTap = true;
                handleCrosshairClick();
                wasScrolling = false;
            }

            // The button springs back to its place over 300 ms. If it was dragged, the operation
            // menu opens.
            @Override
            public void onTouchUp() {
                mSlideMeBtn.setRotation(0f);
                mSlideMeBtn.animate()
                        .translationX(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300);

                if (wasScrolling) {
                    showSlideMeMenu();
                }

                wasScrolling = false;
                mParticleSystem.stopEmitting();

            }

            // Every touch starts a fresh particle system: up to 120 particles living 800 ms,
            // emitted at 70 per second from the button centre.
            @Override
            public void onTouchDown() {
                wasScrolling = false;

                float centerX = mSlideMeBtn.getX() + mSlideMeBtn.getWidth() / 2.0f;
                float centerY = mSlideMeBtn.getY() + mSlideMeBtn.getHeight() / 2.0f;

                mParticleSystem = new ParticleSystem(BaseMainActivity.this, 120, R.drawable.star_white, 800);
                mParticleSystem.setScaleRange(0.7f, 1.3f);
                mParticleSystem.setSpeedRange(0.05f, 0.1f);
                mParticleSystem.setRotationSpeedRange(90, 180);
                mParticleSystem.setFadeOut(200,  new AccelerateInterpolator());
                mParticleSystem.emit((int) centerX, (int) centerY, 70);
            }
        });
        mSlideMeBtn.setCanScroll(true);

        if (btnTrackMode != null) {
            btnTrackMode.setOnClickListener(this);
            // Track button gestures. A drag plays a sound and opens the track dialog on release, a
            // tap toggles tracking, and a long press opens the dialog. This listener keeps its own
            // wasScrolling, separate from the activity field.
            btnTrackMode.setInteractionListener(new FloatingActionButton.InteractionListener() {
                boolean wasScrolling = false;


                @Override
                public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    float x = e2.getX() - e1.getX();
                    float f = x + btnTrackMode.getTranslationX();
                    btnTrackMode.setTranslationX(f);

                    wasScrolling = true;
                }

                @Override
                public void onLongPress() {
                    // show the menu
                    showTrackModeDialog();
                }

                @Override
                public void onClick() {
                    wasScrolling = false;
                    toggleTrackMode();
                }

                @Override
                public void onTouchUp() {
                    btnTrackMode.animate()
                            .translationX(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300);

                    if (wasScrolling) {
                        // play sound and show the menu
                        playSound(R.raw.slide);
                        showTrackModeDialog();
                    }
                }

                @Override
                public void onTouchDown() {
                    wasScrolling = false;
                }
            });
            btnTrackMode.setCanScroll(true);
        }

        // set the overscroll color
        try {
            // Tints the platform's overscroll glow drawable, looked up by name, with the theme
            // color. Any failure, such as a missing drawable, is ignored.
            int glowDrawableId = getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = getResources().getDrawable(glowDrawableId);
            androidGlow.setColorFilter(app.themeColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ignored) {}

        // Sets the map/satellite segments and the toolbar tint from the stored map type before the
        // map exists.
        onMapTypeChanged();

        // Distance-based tracking. With a positive trackModeDistance and the blue dot shown, the
        // camera follows without changing zoom. A point is added when the fix is at least that
        // many metres from the current polygon's last point, or at once when there is none. With
        // 10 m, fixes 6 m and then 12 m from the last point add a point only for the second.
        app.mMyFusedLocation = new MyFusedLocation(app, this, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (mMapFragment.isTrackModeStarted && mMapFragment.trackModeDistance > 0) {
                    GoogleMap map = app.mMap;
                    if (map != null &&
                            app.isUserLocationShown()) { // blue dot shown
                        showMyLocationNoZoom();

                        // take the last polygon and check if a new point can be added
                        AwesomePoint lp = null;
                        if (app.mCurrentPolygon != null) {
                            lp = app.mCurrentPolygon.getLastPoint();
                        }

                        if (lp != null) {
                            LatLng lastPoint = lp.getPosition();
                            double dist = SphericalUtil.computeDistanceBetween(lastPoint, new LatLng(location.getLatitude(),
                                    location.getLongitude()));
                            if (dist >= mMapFragment.trackModeDistance) {
                                addPolygonPoint(new LatLng(location.getLatitude(),
                                        location.getLongitude()));
                            }
                        } else {
                            addPolygonPoint(new LatLng(location.getLatitude(),
                                    location.getLongitude()));
                        }

                        showMyLocationOffMsg = true;
                    } else {
                        if (showMyLocationOffMsg) {
                            showErrorMessage(getString(R.string.my_location_off));
                        }
                        showMyLocationOffMsg = false;
                    }
                }
            }
        });

        // start the location polling
        app.mMyFusedLocation.start();

    }


    // Commits the current polygon's points once a crosshair drag or tap ends.
    private void handleCrosshairTouchUp(boolean wasMoving) {
        Logger.i(TAG,
                "handleCrosshairTouchUp - step=" + mTutorials.getCurrentStep() + "; " + wasMoving + "  "
                        + mTutorials.getCurrentTutorial());
        // A finished drag during step 1 of tutorial 0 moves the tutorial on; taps and pen strokes
        // do not.
        if (wasMoving && mTutorials.getCurrentStep() == 1 && mTutorials.getCurrentTutorial() == 0) {
            mTutorials.next();
        }

        // Ends a pen stroke. It turns clustering and polygon updates back on, redraws, saves the
        // polygon now, and fetches elevations in the background, saving the points when they
        // arrive. The measures box is refreshed only after a drag.
        final AwesomePolygon currentPoly = app.mCurrentPolygon;
        if (currentPoly != null && mMapFragment.crosshairOp == Constants.CrosshairOp.OP_PEN
                && (mMapFragment.drawingStarted || mSpenDetached)) {
            app.canCluster = true;
            currentPoly.canUpdate = true;
            currentPoly.update();

            AltitudeGetter.updateElevationAsync(currentPoly, new AltitudeGetter.OnElevationFetched() {
                @Override
                public void onElevationFetched(boolean success, BasePoint... points) {
                    currentPoly.savePoints();
                }
            });
            currentPoly.saveToDB(false);
            playSound(R.raw.tick);

            if (wasMoving) {
                updatePolygonMeasuresBox();
            }
        }
        // Reset on every touch up, so the next tap or pen down starts a new stroke.
        mMapFragment.drawingStarted = false;
    }

    /**
     * Track mode is started again by clearing the flag and toggling, because onPause removed the
     * runnable. The connection thread is started once, and the tile provider resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (app != null) {
            if (mMapFragment.isTrackModeStarted) {
                mMapFragment.isTrackModeStarted = false;
                toggleTrackMode();
            }

            canCheckConnection = true;

            // Thread.start may be called only once, so the flag set in the thread's run guards
            // later resumes.
            if (!connectionThreadRunning) mConnectionThread.start();

            if (app.mTileProvider != null) {
                app.mTileProvider.onResume();
            }
        }
    }

    /**
     * Pauses connection checks, the tile provider and the timed track runnable. Location updates
     * and the thread itself keep running.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (app != null) {
            canCheckConnection = false;
            if (app.mTileProvider != null) {
                app.mTileProvider.onPause();
            }

            if (mTrackModeHandler != null) {
                mTrackModeHandler.removeCallbacks(trackModeRunnable);
            }
        }
    }

    /**
     * Always unregisters the receiver, stops location, marks the app closed and detaches
     * listeners. Only a real finish saves the last geo id, destroys the tile provider, clears
     * polygons and clusters, stops tracking and saves counts. On a configuration change
     * isInitLoadSession is set instead, so the new activity does not load the session over the
     * kept geometries.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (app != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            app.mMyFusedLocation.stop();
            privatePrefs.edit().putBoolean("is-app-open", false).commit();
            isDestroyed = true;
            app.setApplicationListener(null);
            privatePrefs.unregisterOnSharedPreferenceChangeListener(this);

            if (!isChangingConfigurations()) {
                app.saveLastGeoId();

                if (app.mTileProvider != null) {
                    app.mTileProvider.onDestroy();
                }

                app.clearPolygons();
                if (app.mClusterManager != null) {
                    app.mClusterManager.clearItems();
                }
                app.mClusterManager = null;
                stopTrackMode();
                app.saveCounts();
            } else {
                mMapFragment.isInitLoadSession = true;
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // The flag is set before the interrupt, so the thread leaves its wait and then exits
            // the loop.
            stopConnectionChecker = true;

            if (mConnectionThread != null) {
                mConnectionThread.interrupt();
            }

            if (mInAppHelper != null) {
                mInAppHelper.dispose();
                mInAppHelper = null;
            }

            // Stores whether the bottom panel was expanded, for the next fresh start.
            saveState();
            Logger.i(TAG, "onDestroy");
        }
    }

    /**
     * Public, so subclasses can add actions. init adds three more before registering.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.privotec.agromeasuremappro.action.ON_POLYGONS_CHANGED");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.POLYGON_MEASURES_CHANGED");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.PLAY_SOUND");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.OPEN_LEFT_MENU");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.CHANGE_CROSSHAIR_MODE");
        return intentFilter;
    }

    /**
     * Reacts to five keys and ignores the rest. Each branch updates a cached copy or a view that
     * mirrors the setting.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("is-slideme-help".equals(key)) {
            boolean isChecked = privatePrefs.getBoolean("is-slideme-help", true);

            // The help switch is updated only when the change did not come from the switch itself.
            // The listener is detached while setting it, so the change does not come back here.
            if (handleHelpSwitch) {
                mMagicMenuPopup.setHelpSwitchCheckChangeListener(null);
                mMagicMenuPopup.setHelpChecked(isChecked);
                mMagicMenuPopup.setHelpSwitchCheckChangeListener(this);
            }
            handleHelpSwitch = true;

            updateHelpText();
        } else if ("preview-crosshair-operation".equals(key)) {
            mPreviewEnabled = privatePrefs.getBoolean("preview-crosshair-operation", false);
            clearPreview();
        } else if ("crosshair-tap".equals(key)) {
            // Stored on the retained fragment, so the choice survives rotation.
            // handleCrosshairClick reads it.
            mMapFragment.isCrosshairPinTap = sharedPreferences.getBoolean("crosshair-tap", true);
        } else if ("intermediate-distances".equals(key)) {
            boolean isChecked = sharedPreferences.getBoolean("intermediate-distances", true);
            mSettingsFragment.setIntermediateDistancesEnabled(isChecked);
        } else if ("show-pins".equals(key)) {
            boolean isChecked = sharedPreferences.getBoolean("show-pins", true);
            ibShowPins.setSelected(isChecked);
            setPinsShown(isChecked);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * Refreshes the header only for the start drawer, and only when updateCrosshair has run since
     * the last refresh.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            if (needPlaceUpdate) {
                updateMenuHeader();
                needPlaceUpdate = false;
            }
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Loads a road static map of the header's current size, centred on the crosshair at the camera
     * zoom cut to an integer, so 15.7 gives 15. The address at the crosshair goes into the text.
     * Nothing loads without a map.
     */
    private void updateMenuHeader() {
        int width = mMenuHeaderBackground.getWidth();
        int height = mMenuHeaderBackground.getHeight();
        LatLng point = getCrosshairPosition();
        if (app.mMap != null && point != null) {
            int zoom = (int) app.mMap.getCameraPosition().zoom;

            String url = StaticMapFetcher
                    .getPointImageUrl(width, height, zoom, StaticMapFetcher.MAP_TYPE_ROAD, point);
            Glide
                    .with(this)
                    .load(Utils.serverUrl(url))
                    .crossFade()
                    .placeholder(R.drawable.img_staticmap_defalut)
                    .into(mMenuHeaderBackground);

            AddressWorker.with(app).load(point, mMenuHeaderText);
        }
    }

    /**
     * Help switch in the popup. It stores the value, updates the settings switch and the hint, and
     * clears handleHelpSwitch so the resulting preference event leaves the switch alone.
     */
    @Override
    public void onCheckedChanged(Switch view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.slideme_help_sw:
                handleHelpSwitch = false;
                if(privatePrefs!=null) {
                    privatePrefs.edit().putBoolean("is-slideme-help", isChecked).commit();
                }
                if (mSettingsFragment != null) {
                    mSettingsFragment.updateHelpSwitch();
                }
                updateHelpText();
                break;
        }
    }

    /**
     * Entry point that takes the clicked view and ignores it, then starts voice recognition.
     */
    public void startVoiceSearch(View v) {
        startVoiceRecognitionActivity();
    }

    // Fire an intent to start the voice recognition activity.
    private void startVoiceRecognitionActivity() {
        if (mHasVoiceSearch) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.say_address));
            startActivityForResult(intent, REQUEST_CODE_VOICE_SEARCH);
        } else {
            Toast.makeText(this, R.string.voice_search_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Activity.isDestroyed exists from API 17. Older versions use the flag that onDestroy sets.
     */
    public boolean isReallyDestroyed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed : super.isDestroyed();
    }

    private void saveState() {
        privatePrefs.edit().putBoolean("toolbar-bottom-open", mToolbarBottom.isExpanded()).commit();
    }

    /**
     * Wires the map-dependent views once a map exists: gesture callbacks, info window adapter,
     * bottom padding, scale bar, tint, crosshair readout and compass. It also creates a cluster
     * manager, kept in App across rotations. loadSession is true only from onMapReady.
     */
    private void initMapViews(GoogleMap map, boolean loadSession) {
        if (map != null) {
            mapWrapperLayout.init(map, Utils.convertPixelsFromDp(this, 59f));
            // Any pan, zoom or rotation drops follow or driving location mode back to normal and
            // updates the button icon.
            mapWrapperLayout.setOnMapInteractionListener(new MapWrapperLayout.OnMapInteractionListener() {
                @Override
                public void onMapScrolling(float touchX, float touchY) {
                    if (app.mMyFusedLocation.getMode() != MyFusedLocation.MODE_NORMAL) {
                        app.mMyFusedLocation.setMode(MyFusedLocation.MODE_NORMAL);
                        updateLocationIcon();
                    }
                }

                @Override
                public void onMapZoom(float zoom) {
                    mScaleBar.invalidate();
                    if (app.mMyFusedLocation.getMode() != MyFusedLocation.MODE_NORMAL) {
                        app.mMyFusedLocation.setMode(MyFusedLocation.MODE_NORMAL);
                        updateLocationIcon();
                    }
                }

                @Override
                public void onZoomFinished() {
                    app.mTileProvider.onZoomFinished();
                }

                @Override
                public void onMapRotating() {
                    GoogleMap map = app.mMap;
                    if (map != null) {
                        CameraPosition cameraPosition = map.getCameraPosition();
                        if (cameraPosition != null) setCompassBearing(cameraPosition.bearing);
                    }

                    if (app.mMyFusedLocation.getMode() != MyFusedLocation.MODE_NORMAL) {
                        app.mMyFusedLocation.setMode(MyFusedLocation.MODE_NORMAL);
                        updateLocationIcon();
                    }
                }

                @Override
                public void onMapClick() {
                    hideSoftKeyboard();
                    hideSlideMeMenu();
                    hideSearchView();
                }
            });

            map.setInfoWindowAdapter(getInfoWindowAdapter());
            map.setOnInfoWindowClickListener(null);

            // Adds 50dp of bottom map padding only when the system reports no bottom inset;
            // otherwise the root padding already keeps controls clear.
            if (tintManager.getConfig().getPixelInsetBottom() == 0) {
                map.setPadding(0, 0, 0, Utils.convertDipToPixels(this, 50f));
            }

            mScaleBar.setMap(map);

            updateToolbarButtonColors();

            updateCrosshair();

            CameraPosition cp = map.getCameraPosition();
            if (cp != null) setCompassBearing(cp.bearing);

            // Created once and kept in App. onDestroy clears it only when the activity really
            // finishes.
            if (app.mClusterManager == null) {
                app.mClusterManager = new ClusterManager<>(this, map);
                app.mClusterManager.setRenderer(new AwesomeClusterRenderer(this, map, app.mClusterManager));
            }

            if (loadSession) {
                loadLastSession();
            }
        }
    }

    /**
     * Turns the wrapper's touch handling, the map's own gestures and the crosshair's gestures on
     * or off together.
     */
    protected void setMapGesturesEnabled(boolean enabled) {
        mapWrapperLayout.setTouchGestureEnabled(enabled);
        if (app.mMap != null) {
            app.mMap.getUiSettings().setAllGesturesEnabled(enabled);
        }
        rlCrosshair.setGesturesEnabled(enabled);
    }

    public GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return new AwesomeInfoWindowAdapter(this, mapWrapperLayout);
    }

    /**
     * Four corners in lat/lng degrees, counter-clockwise from the south-west: SW, SE, NE, NW.
     * Centre (10, 20) with half width 1 and half height 2 gives (8, 19), (8, 21), (12, 21), (12,
     * 19).
     */
    private List<LatLng> createRectangle(LatLng center, double halfWidth,
            double halfHeight) {
        return Arrays.asList(new LatLng(center.latitude - halfHeight, center.longitude
                - halfWidth), new LatLng(center.latitude - halfHeight, center.longitude
                + halfWidth), new LatLng(center.latitude + halfHeight, center.longitude
                + halfWidth), new LatLng(center.latitude + halfHeight, center.longitude
                - halfWidth));
    }

    /**
     * The same corners reversed: NW, NE, SE, SW. The list from Arrays.asList can be reversed in
     * place because reversing only sets elements.
     */
    private List<LatLng> createCWRectangle(LatLng center, double halfWidth,
            double halfHeight) {
        List<LatLng> rect = createRectangle(center, halfWidth, halfHeight);
        Collections.reverse(rect);
        return rect;
    }

    /**
     * Both keys are written only when the search fragment exists. init then reads -1 for the
     * missing translation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mSearchFragment != null) {
            outState.putBoolean(KEY_SEARCH_PANEL_VISIBLE, mSearchFragment.isPanelShown());
            outState.putFloat(KEY_TOOLBAR_SHOWHIDE_TRANS, svToolbarShowHide.getTranslationX());
        }
        super.onSaveInstanceState(outState);
    }

    private boolean isDrawerShown() {
        return mDrawerLayout.isDrawerOpen(Gravity.START) ||
                mDrawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Menu key: closes the start drawer, or swaps the end drawer for the start drawer, or opens
     * the start drawer. Back with no drawer open cancels a tutorial, else hides search, else asks
     * to exit in a reused dialog. Back with a drawer open closes it, and other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawers();
            } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
                mDrawerLayout.openDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            consumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !isDrawerShown()) {
            if (mTutorials.hasTutorial()) {
                mTutorials.cancelTutorial();
            } else if (mSearchFragment.isPanelShown()) {
                hideSearchView();
            } else if (mFinishDialog == null || !mFinishDialog.isShowing()) {
                if (mFinishDialog == null) {
                    mFinishDialog = new MaterialDialog.Builder(this)
                            .setTitle(R.string.close)
                            .setMessage(R.string.close_app_msg)
                            .setImmediateDismiss(true)
                            .setNegativeButton(R.string.no, new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialog, int id) {
                                    return true;
                                }
                            })
                            .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialog, int id) {
                                    finish();
                                    return true;
                                }
                            })
                            .setCancelOnTouchOutside(true)
                            .create();
                }
                mFinishDialog.show();
            }

            consumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isDrawerShown()) {
            mDrawerLayout.closeDrawers();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // handle the Back button on the onKeyDown method
        super.onBackPressed();
    }



    /**
     * Scans one file into the media store, then opens the returned content Uri in a viewer and
     * disconnects. It connects in the constructor; onMediaScannerConnected and then
     * onScanCompleted follow.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            mMs.disconnect();
        }

    }

    /**
     * Single handler for every view registered with this activity. Each toggle flips its selected
     * state, stores it in the matching preference and applies it to the map right away.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.settings_ib) {
            mDrawerLayout.openDrawer(GravityCompat.END);
        } else if (id == R.id.menu_ib) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        } else if (id ==R.id.menu_polygons) {
            showGeometriesList();
        } else if (id ==R.id.menu_help) {
            startHelpActivity();
        } else if (id ==R.id.menu_clear_pins) {
            showClearPinsDialog();
        } else if (id ==R.id.menu_redo) {
            redo();
        } else if (id ==R.id.menu_undo) {
            undo();
        } else if (id ==R.id.menu_lock_polygon) {
            showLockPolygonDialog(app.mCurrentPolygon);
        } else if (id ==R.id.menu_search) {
            showSearchView();
            etSearch.requestFocus();
        } else if (id ==R.id.menu_snapshot) {
            takeSnapshot();

        } else if (id ==R.id.menu_my_location) {
            followMyLocation();
        } else if (id ==R.id.menu_crosshair_mode) {
            onCrosshairModeClick();

        } else if (id ==R.id.menu_focus_all) {
            app.focusOnCurrentPolygons();

        } else if (id ==R.id.menu_track_btn) {
            hideSlideMeMenu();
            showTrackModeDialog();
        } else if (id ==R.id.toolbar_show_crosshair_ib) {
            playSound(R.raw.s_switch);

            ibShowCrosshair.setSelected(!ibShowCrosshair.isSelected());
            privatePrefs.edit()
                    .putBoolean("show-crosshair", ibShowCrosshair.isSelected())
                    .commit();
            setCrosshairShown(ibShowCrosshair.isSelected());
        } else if (id ==R.id.toolbar_show_pins_ib) {
            playSound(R.raw.s_switch);

            ibShowPins.setSelected(!ibShowPins.isSelected());
            privatePrefs.edit()
                    .putBoolean("show-pins", ibShowPins.isSelected())
                    .commit();
            setPinsShown(ibShowPins.isSelected());
        } else if (id ==R.id.toolbar_show_polygons_ib) {
            playSound(R.raw.s_switch);
            ibShowPolygons.setSelected(!ibShowPolygons.isSelected());
            privatePrefs.edit()
                    .putBoolean("show-polygons", ibShowPolygons.isSelected())
                    .commit();
            setPolygonsShown(ibShowPolygons.isSelected());
        } else if (id ==R.id.toolbar_show_labels_ib) {
            playSound(R.raw.s_switch);

            ibShowLabels.setSelected(!ibShowLabels.isSelected());
            privatePrefs.edit()
                    .putBoolean("show-labels", ibShowLabels.isSelected())
                    .commit();
            setLabelsShown(ibShowLabels.isSelected());
        } else if (id ==R.id.toolbar_show_holes_ib) {
            playSound(R.raw.s_switch);

            ibShowHoles.setSelected(!ibShowHoles.isSelected());
            privatePrefs.edit()
                    .putBoolean("show-holes", ibShowHoles.isSelected())
                    .commit();
            setHolesShown(ibShowHoles.isSelected());
        } else if (id ==R.id.toolbar_bottom_showhide_ib) {
            playSound(R.raw.slide);
            toggleShowHideToolbar();
        } else if (id ==R.id.slideme_pincision) {
            showPincisionDialog();
            hideSlideMeMenu();
        } else if (id ==R.id.slideme_split) {
            onStartSplitOp();
            hideSlideMeMenu();
        } else if (id ==R.id.toolbar_bottom_map_extensions) {
            showMapExtensionsPicker();
        } else if (id ==R.id.compass_iv) {

            // Keeps zoom and target and resets only bearing and tilt, so the compass hides once
            // bearing reaches 0.
            app.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder()
                            .tilt(0)
                            .bearing(0)
                            .zoom(app.mMap.getCameraPosition().zoom)
                            .target(app.mMap.getCameraPosition().target)
                            .build()));
        } else if (id ==R.id.main_color_picker) {
            // The popup is created on first use and then toggled between shown and dismissed.
            if (mColorPickerPopup == null) {
                mColorPickerPopup = new ColorPickerPopupWindow(this, mColorPicker);
            }
            if (mColorPickerPopup.isShowing()) {
                mColorPickerPopup.dismiss();
            } else {
                mColorPickerPopup.show();
            }
        }
    }

    /**
     * Cycles through the three modes with (mode + 1) % 3, so after the last mode it wraps to 0.
     * Each change is stored in "crosshair-mode" and reflected in the icon, the menu items and a
     * snackbar.
     */
    private void onCrosshairModeClick() {
        final int crosshairMode = (mMapFragment.crosshairMode + 1) % 3;
        // Entering spot mode asks for confirmation the first time only, because "show-spot-msg" is
        // cleared before the dialog shows. OK commits spot mode and the add operation. Cancel or
        // dismiss falls back to polygon mode.
        if (crosshairMode == Constants.CrosshairMode.MODE_SPOT) {
            clearPreview();
            if (privatePrefs.getBoolean("show-spot-msg", true)) {
                privatePrefs.edit().putBoolean("show-spot-msg", false).commit();
                new MaterialDialog.Builder(this)
                        .setTitle(R.string.spot)
                        .setMessage(R.string.spot_select_msg)
                        .setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id) {
                                if (app.mCurrentPolygon != null) {
                                    app.mCurrentPolygon.setNoSurface(false, false);
                                }
                                mMapFragment.crosshairMode = crosshairMode;
                                privatePrefs.edit()
                                        .putInt("crosshair-mode", mMapFragment.crosshairMode)
                                        .commit();
                                updateCrosshairModeSettings();
                                setCrosshairOperation(Constants.CrosshairOp.OP_ADD);
                                if (mTutorials.hasTutorial() && mTutorials.getCurrentStep() == 0 &&
                                        mTutorials.getCurrentTutorial() == 0) {
                                    mTutorials.next();
                                }
                                return true;
                            }
                        })
                        .setNegativeButton(R.string.cancel, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id) {
                                if (app.mCurrentPolygon != null) {
                                    app.mCurrentPolygon.setNoSurface(false, false);
                                }
                                mMapFragment.crosshairMode = Constants.CrosshairMode.MODE_POLYGON;
                                privatePrefs.edit()
                                        .putInt("crosshair-mode", mMapFragment.crosshairMode)
                                        .commit();
                                updateCrosshairModeSettings();
                                return true;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (app.mCurrentPolygon != null) {
                                    app.mCurrentPolygon.setNoSurface(false, false);
                                }
                                mMapFragment.crosshairMode = Constants.CrosshairMode.MODE_POLYGON;
                                privatePrefs.edit()
                                        .putInt("crosshair-mode", mMapFragment.crosshairMode)
                                        .commit();
                                updateCrosshairModeSettings();
                            }
                        })
                        .setCancelOnTouchOutside(true).create()
                        .show();
            } else {
                // Later entries into spot mode take effect at once, also reset the current
                // polygon's surface flag and switch to add.
                mMapFragment.crosshairMode = crosshairMode;
                privatePrefs.edit().putInt("crosshair-mode", mMapFragment.crosshairMode).commit();
                if (mTutorials.hasTutorial() && mTutorials.getCurrentStep() == 0 &&
                        mTutorials.getCurrentTutorial() == 0) {
                    mTutorials.next();
                }
                if (app.mCurrentPolygon != null) {
                    app.mCurrentPolygon.setNoSurface(false, false);
                }

                updateCrosshairModeSettings();
                setCrosshairOperation(Constants.CrosshairOp.OP_ADD);
            }
        } else {
            if (app.mCurrentPolygon != null) {
                // Route mode marks the current polygon as having no surface, and polygon mode
                // clears that mark again.
                app.mCurrentPolygon.setNoSurface(crosshairMode == Constants.CrosshairMode.MODE_ROUTE, false);
            }
            mMapFragment.crosshairMode = crosshairMode;
            privatePrefs.edit().putInt("crosshair-mode", mMapFragment.crosshairMode).commit();
            updateCrosshairModeSettings();
        }
    }

    /**
     * Opens the buffer dialog for the given polygon id.
     */
    @Override
    public void onShowBufferDialog(int polyId) {
        BufferDialogFragment.newInstance(polyId).show(getSupportFragmentManager(), "create-buffer-dialog");
    }

    /**
     * Enters split mode outside the radio group. Earlier selections and the menu check are
     * cleared, so the menu shows no item as current.
     */
    @Override
    public void onStartSplitOp() {
        cancelPointSelection();
        mMagicMenuPopup.clearCheck();
        mMapFragment.crosshairOp = Constants.CrosshairOp.OP_SPLIT_POLYGON;

        updateSlideMeModeIcon();
    }

    /**
     * Created on first use and reused; billing callbacks refresh the same instance.
     */
    protected void showMapExtensionsPicker() {
        if (mMapExtensionsPicker == null) {
            mMapExtensionsPicker = new MapExtensionsPicker(this);
        }
        mMapExtensionsPicker.show(btnMapExtensions);
    }

    /**
     * The camera sound plays at once. The image arrives later in onSnapshotReady.
     */
    private void takeSnapshot() {
        if (app.mMap != null) {
            playSound(R.raw.camera);
            app.mMap.snapshot(this);
        }
    }

    private void showSnapshotGallery() {
        File dir = new File(Constants.Dirs.getSnapshotDir(app.appNameEng));
        // listFiles returns null when the folder does not exist yet, which leads to the same empty
        // message as an empty folder.
        File[] allFiles = dir.listFiles();
        if (allFiles != null && allFiles.length > 0) {
            // Sorted, the last name (the time in ms) is the newest; it opens in a viewer once scanned.
            Arrays.sort(allFiles);
            new SingleMediaScanner(this, allFiles[allFiles.length - 1]);
        } else {
            showErrorMessage(getString(R.string.snapshot_gallery_empty));
        }

    }

    /**
     * Invisible at exactly 0 degrees. Any other bearing shows the compass turned by that angle.
     */
    public void setCompassBearing(float bearing) {
        ivCompass.setRotation(bearing);
        ivCompass.setVisibility(bearing == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public AwesomeMagicButton getMagicButton() {
        return mSlideMeBtn;
    }

    /**
     * Hides the column when it is open, shifting it by its width toward the start edge; otherwise
     * slides it back to 0. The button's selected state follows.
     */
    private void toggleShowHideToolbar() {
        if (svToolbarShowHide.getTranslationX() == 0) {
            ibShowHide.setSelected(false);
            float transX = -svToolbarShowHide.getWidth();
            if (Utils.hasRtl(app)) {
                transX = -transX;
            }
            svToolbarShowHide.animate()
                    .translationX(transX)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        } else {
            ibShowHide.setSelected(true);
            svToolbarShowHide.animate()
                    .translationX(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
            svToolbarShowHide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the column only when it is not already at 0.
     */
    private void showShowHideToolbar() {
        if (svToolbarShowHide.getTranslationX() != 0) {
            ibShowHide.setSelected(true);
            svToolbarShowHide.animate()
                    .translationX(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Hides the column only when it is open, using the same direction rule as the toggle.
     */
    private void hideShowHideToolbar() {
        if (svToolbarShowHide.getTranslationX() == 0) {
            ibShowHide.setSelected(false);
            float transX = -svToolbarShowHide.getWidth();
            if (Utils.hasRtl(app)) {
                transX = -transX;
            }

            svToolbarShowHide.animate()
                    .translationX(transX)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    private void setCrosshairShown(boolean visible) {
        if (visible) {
            rlCrosshair.setVisibility(View.VISIBLE);
        } else {
            rlCrosshair.setVisibility(View.GONE);
        }
    }

    /**
     * Holds app.mLocker while iterating, because the session loaders rebuild the same list on
     * background threads under that lock.
     */
    private void setPolygonsShown(boolean visible) {
        if (app.mGeometries != null) {
            synchronized (app.mLocker) {
                ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                for (AwesomePolygon p : polys) {
                    p.setPolygonShown(visible);
                }
            }
        }
    }

    /**
     * Pin visibility applies only to the current polygon; locked polygons keep their own setting.
     */
    private void setPinsShown(boolean visible) {
        if (app.mCurrentPolygon != null) {
            app.mCurrentPolygon.setPinsVisible(visible, true);
        }
    }

    private void setLabelsShown(boolean visible) {
        if (app.mGeometries != null) {
            synchronized (app.mLocker) {
                ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                for (AwesomePolygon p : polys) {
                    p.setLabelsVisible(visible);
                }
            }
        }
    }

    /**
     * Only hole polygons have their title label shown or hidden.
     */
    private void setHolesShown(boolean visible) {
        if (app.mGeometries != null) {
            synchronized (app.mLocker) {
                ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                for (AwesomePolygon p : polys) {
                    if (p.isHole()) {
                        p.setTitleLabelVisible(visible);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();

        if (id ==R.id.track_mode_btn) {
            showTrackModeDialog();
        } else if (id ==R.id.menu_track_btn) {
            showTrackModeDialog();
        }
        // A long press on a track button is consumed, so no click opens the dialog a second time.
        // Any other long press is left unconsumed, so the regular click may still be delivered
        // when the press is released.
        return id == R.id.track_mode_btn || id == R.id.menu_track_btn;
    }

    /**
     * Centres on the user's location at zoom 17.
     */
    private void showMyLocation() {
        showMyLocation(17);
    }

    private void showMyLocationNoZoom() {
        if (app.mMap != null) {
            showMyLocation(app.mMap.getCameraPosition().zoom);
        }
    }

    /**
     * Shows an error when there is no map or the location layer is off. Without a fix yet it does
     * nothing.
     */
    private void showMyLocation(float zoom) {
        if (app.mMap == null || !app.mMap.isMyLocationEnabled()) {
            showErrorMessage(getString(R.string.my_location_off));
            return;
        }
        Location l = app.getMyLocation();
        if (l != null) {
            app.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoom));
        }
    }

    /**
     * From normal or driving mode the next press goes to follow; from follow it goes to driving.
     * Without the location layer it shows an error.
     */
    protected void followMyLocation() {
        if (app.isUserLocationShown()) {
            if (app.mMyFusedLocation.getMode() != MyFusedLocation.MODE_FOLLOW) {
                app.mMyFusedLocation.setMode(MyFusedLocation.MODE_FOLLOW);
            } else {
                app.mMyFusedLocation.setMode(MyFusedLocation.MODE_DRIVING);
            }
        } else {
            showErrorMessage(getString(R.string.my_location_off));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location client asked for its permissions on this activity, so it gets the answer
        // and connects once fine location is granted.
        app.mMyFusedLocation.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Loads the drawable and applies the color with SRC_ATOP. The same drawable is returned
     * tinted.
     */
    private Drawable tintDrawable(int resId, int color) {
        return tintDrawable(getResources().getDrawable(resId), color);
    }

    private Drawable tintDrawable(Drawable d, int color) {
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * The round counter restarts on every toggle, so a restarted timer begins a full interval
     * before its next point.
     */
    private void toggleTrackMode() {
        mMapFragment.trackModeRoundTime = 0;
        if (mMapFragment.isTrackModeStarted) {
            stopTrackMode();
        } else {
            startTrackMode();
        }
    }

    /**
     * Removes the timed runnable and shows the play icon. Location mode goes back to normal; the
     * distance trigger stops because isTrackModeStarted is now false.
     */
    private void stopTrackMode() {
        mTrackModeHandler.removeCallbacks(trackModeRunnable);
        mMapFragment.isTrackModeStarted = false;
        btnTrackMode.showPlay();
        MyFusedLocation fusedLocation = app.mMyFusedLocation;
        if (fusedLocation != null) {
            fusedLocation.setMode(MyFusedLocation.MODE_NORMAL);
        }
    }

    /**
     * Forces the add operation through the menu, puts location into driving mode and schedules the
     * first timed tick 1 s later.
     */
    private void startTrackMode() {
        mMapFragment.trackModeRoundTime = 0;
        mMagicMenuPopup.check(R.id.cop_add);

        MyFusedLocation fusedLocation = app.mMyFusedLocation;
        if (fusedLocation != null) {
            fusedLocation.setMode(MyFusedLocation.MODE_DRIVING);
        }
        mTrackModeHandler.postDelayed(trackModeRunnable, 1000);
        mMapFragment.isTrackModeStarted = true;
        btnTrackMode.showPause();
    }


    /**
     * A new dialog each time. Enabling checks GPS and shows the button. Disabling sets distance
     * and time to 0, which stops both track triggers, and hides the button.
     */
    private void showTrackModeDialog() {

        mTrackModeDialog = new TrackModeDialogFragment();
        mTrackModeDialog.setOnTrackModeListener(new TrackModeDialogFragment.OnTrackModeListener() {
            @Override
            public void onEnableTrackMode() {
                checkGpsEnabled();
                btnTrackMode.setVisibility(View.VISIBLE);
                mMapFragment.trackButtonVisibility = View.VISIBLE;
            }

            @Override
            public void onDisableTrackMode() {
                mMapFragment.trackModeDistance = 0;
                mMapFragment.trackModeTime = 0;
                btnTrackMode.setVisibility(View.GONE);
                mMapFragment.trackButtonVisibility = View.GONE;
            }
        });
        mTrackModeDialog.setRetainInstance(true);
        mTrackModeDialog.show(getSupportFragmentManager(), "track-mode-fragment");

    }

    /**
     * Null when there is no map or no fix yet.
     */
    private LatLng getCurrentPositionLatLng() {
        if (app.mMap != null) {
            Location l = app.getMyLocation();
            if (l != null) {
                return new LatLng(l.getLatitude(), l.getLongitude());
            }
        }
        return null;
    }


    /**
     * Sets the mode without storing it in preferences; the icon and menu items are updated.
     */
    public void setCrosshairMode(int crosshairMode) {
        mMapFragment.crosshairMode = crosshairMode;
        updateCrosshairModeSettings();
    }

    public void setCrosshairOperation(int op) {
        setCrosshairOperation(op, true);
    }



    /**
     * Reflects an operation in the menu. With notifyCheck true, the menu listener runs and applies
     * it, setting crosshairOp, the hint and the icon. With false the check is silent and the
     * caller must set crosshairOp itself. Fixed distance, fixed angle and split show as add in the
     * menu.
     */
    public void setCrosshairOperation(int op, boolean notifyCheck) {
        updateCrosshair();
        clearPreview();

        if (!notifyCheck)
            mMagicMenuPopup.setOnCheckedListening(false);

        // Values with no case, such as -2 from a broadcast without an extra, only clear the
        // preview and refresh the readout.
        switch (op) {
        case Constants.CrosshairOp.OP_ADD:
            mMagicMenuPopup.check(R.id.cop_add);
            break;
        case Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE:
            mMagicMenuPopup.check(R.id.cop_add);
            break;
        case Constants.CrosshairOp.OP_ADD_FIXED_ANGLE:
            mMagicMenuPopup.check(R.id.cop_add);

            break;
        case Constants.CrosshairOp.OP_INFO:
            mMagicMenuPopup.check(R.id.cop_info);
            break;
        case Constants.CrosshairOp.OP_DELETE:
            mMagicMenuPopup.check(R.id.cop_delete);
            break;
        case Constants.CrosshairOp.OP_INSERT:
            mMagicMenuPopup.check(R.id.cop_insert);
            break;
        case Constants.CrosshairOp.OP_MOVE:
            mMagicMenuPopup.check(R.id.cop_move);
            break;

        case Constants.CrosshairOp.OP_SHAPE_CIRCLE:
            mMagicMenuPopup.check(R.id.cop_circle);
            break;

        case Constants.CrosshairOp.OP_SHAPE_RECTANGLE:
            mMagicMenuPopup.check(R.id.cop_rectangle);
            break;
        case Constants.CrosshairOp.OP_SPLIT_POLYGON:
            // splitting a polygon is shown under the add entry
            mMagicMenuPopup.check(R.id.cop_add);
            break;
        case Constants.CrosshairOp.OP_PEN:
            mMagicMenuPopup.check(R.id.cop_pen);
            // the pen only works with crosshair modes 0 and 1
            if (mMapFragment.crosshairMode != Constants.CrosshairMode.MODE_POLYGON &&
                    mMapFragment.crosshairMode != Constants.CrosshairMode.MODE_ROUTE) {
                setCrosshairMode(Constants.CrosshairMode.MODE_POLYGON);
            }
            break;
        default:
            break;
        }

        if (!notifyCheck)
            mMagicMenuPopup.setOnCheckedListening(true);
    }

    /**
     * Request 5000, the purchase flow, goes only to the billing helper; with no helper the result
     * goes nowhere. Other codes go to super first. A file browser load runs SessionLoader over
     * App's selected files, and a voice result puts the first match into the search field, which
     * starts the text watcher.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5000) {
            if (mInAppHelper != null) {
                if (mInAppHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Logger.d("MainActivity", "onActivityResult handled by IABUtil.");
                }
                else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
            case Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD:
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(TAG, "onActivityResult - files '" + app.selectedFiles.size() + "'");
                    AwesomeFile[] selectedFiles = new AwesomeFile[app.selectedFiles.size()];
                    app.selectedFiles.values().toArray(selectedFiles);

                    new SessionLoader().execute(selectedFiles);
                }
                break;
            case REQUEST_CODE_VOICE_SEARCH:
                if (resultCode == RESULT_OK) {
                    // Put the best match of the voice recognizer into the search field
                    ArrayList<String> matches = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        etSearch.setText(matches.get(0));
                    }
                    else {
                        Toast.makeText(this, getString(R.string.voice_no_match_found), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * During a split the button shows a split icon. Otherwise it shows the operation drawable, set
     * to the current operation.
     */
    private void updateSlideMeModeIcon() {

        if (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_SPLIT_POLYGON) {
            mSlideMeBtn.setImageResource(R.drawable.ic_split_dark);
        } else {
            mSlideMeBtn.setImageDrawable(mCrosshairOpDrawable);
            mCrosshairOpDrawable.setOperation(mMapFragment.crosshairOp);
        }
    }

    /**
     * The expand arrow turns with the slide: f from 0 to 1 is mapped onto 0 to 180 degrees.
     */
    @Override
    public void onPanelSlide(float f) {
        float trans;
        if (Utils.hasRtl(app)) {
            // The buttons rise by up to 50dp, scaled by f, so they meet the collapsed (0) and
            // expanded (-50dp) positions below.
            trans = -Utils.convertDipToPixels(app, 50) * f;
        } else {
            trans = -Utils.convertDipToPixels(app, 50) * f;
        }
        mSlideMeBtn.setTranslationY(trans);
        btnTrackMode.setTranslationY(trans);
        tvHelp.setTranslationY(trans);
        ibExpandToolbar.setRotation((float) Utils.map(f, 0, 1, 0, 180));
    }

    /**
     * Snaps the lifted views and the arrow back to their collapsed positions.
     */
    @Override
    public void onPanelCollapsed() {
        mSlideMeBtn.setTranslationY(0);
        btnTrackMode.setTranslationY(0);
        tvHelp.setTranslationY(0);
        ibExpandToolbar.setRotation(0);
    }

    /**
     * Snaps to the fully expanded pose: 50dp up and the arrow at 180 degrees.
     */
    @Override
    public void onPanelExpanded() {
        float trans = -Utils.convertDipToPixels(app, 50);
        mSlideMeBtn.setTranslationY(trans);
        btnTrackMode.setTranslationY(trans);
        tvHelp.setTranslationY(trans);
        ibExpandToolbar.setRotation(180);
    }

    @Override
    public void onPanelExpandStarted() {

    }

    @Override
    public void onPanelDragFinished() {

    }

    @Override
    public void onPanelNotifyChange() {

    }

    /**
     * Every camera move refreshes the crosshair readout and previews, lets the cluster manager
     * recluster, rescales the scale bar and turns the compass.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        updateCrosshairOnMove();
        if (app.mClusterManager != null) {
            app.mClusterManager.onCameraChange(cameraPosition);
        }
        mScaleBar.updateScale();
        if (app.mMap != null) {
            setCompassBearing(cameraPosition.bearing);
        }
    }

    /**
     * Hides every overlay control and both menus so only the map shows. Each view is changed only
     * when its visibility actually differs.
     */
    private void hideControls() {
        hideSlideMeMenu();
        hideShowHideToolbar();

        if (mToolbarBottom.getVisibility() == View.VISIBLE) {
            mToolbarBottom.setVisibility(View.GONE);
        }
        if (cvInfoTop.getVisibility() == View.VISIBLE) {
            cvInfoTop.setVisibility(View.GONE);
        }
        if (cvToolbarTop.getVisibility() == View.VISIBLE) {
            cvToolbarTop.setVisibility(View.GONE);
        }
        if (mSlideMeBtn.getVisibility() == View.VISIBLE) {
            mSlideMeBtn.setVisibility(View.GONE);
        }
        if (tvHelp.getVisibility() == View.VISIBLE) {
            tvHelp.setVisibility(View.GONE);
        }
        if (btnTrackMode.getVisibility() == View.VISIBLE) {
            btnTrackMode.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the controls back. The hint returns only when help is on, the track button only when
     * tracking is enabled, and the measures box is refreshed.
     */
    private void showControls() {
        if (mToolbarBottom.getVisibility() != View.VISIBLE) {
            mToolbarBottom.setVisibility(View.VISIBLE);
        }
        if (cvToolbarTop.getVisibility() != View.VISIBLE) {
            cvToolbarTop.setVisibility(View.VISIBLE);
        }
        if (mSlideMeBtn.getVisibility() != View.VISIBLE) {
            mSlideMeBtn.setVisibility(View.VISIBLE);
        }
        if (tvHelp.getVisibility() != View.VISIBLE && privatePrefs.getBoolean("is-slideme-help", true)) {
            tvHelp.setVisibility(View.VISIBLE);
        }
        if (btnTrackMode.getVisibility() != View.VISIBLE && mMapFragment.trackButtonVisibility == View.VISIBLE) {
            btnTrackMode.setVisibility(View.VISIBLE);
        }

        updatePolygonMeasuresBox();
    }

    /**
     * Handles only the map type segments, and only once a map exists. Every value other than the
     * map segment selects satellite.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mMapTypeGroup && app.mMap != null) {
            if (checkedId == R.id.btn_map) {
                app.setMapType(Constants.MapType.TYPE_MAP);
            } else {
                app.setMapType(Constants.MapType.TYPE_SATELLITE);
            }
            updateMenuIcon();
            mSettingsFragment.update();
            updateToolbarButtonColors();
        }
    }

    /**
     * Same help switch handling as the Switch callback, for the CompoundButton event.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.slideme_help_sw) {
            handleHelpSwitch = false;

             if (privatePrefs != null) {
                 privatePrefs.edit().putBoolean("is-slideme-help", isChecked).commit();
             }

             if (mSettingsFragment != null) {
                 mSettingsFragment.updateHelpSwitch();
             }

             updateHelpText();
        }
    }

    /**
     * Picks the hint from the operation and how far its selection has got. Insert goes through
     * three hints as the two neighbours are picked, and rectangle goes by point count: 0, 1, then
     * 2 or more. The hint is hidden when no text applies, such as pen mode, or when help is off.
     */
    private void updateHelpText() {
        if (privatePrefs.getBoolean("is-slideme-help", true)) {

            String helpText = null;

            switch (mMapFragment.crosshairOp) {
            case Constants.CrosshairOp.OP_ADD:
                helpText = getString(R.string.help_add);
                break;
            case Constants.CrosshairOp.OP_INFO:
                helpText = getString(R.string.help_info);
                break;
            case Constants.CrosshairOp.OP_DELETE:
                helpText = getString(R.string.help_delete);
                break;
            case Constants.CrosshairOp.OP_INSERT:
                if (mMapFragment.selectedPoint1 == null && mMapFragment.selectedPoint2 == null) {
                    helpText = getString(R.string.help_insert_1);
                }
                else if (mMapFragment.selectedPoint1 != null && mMapFragment.selectedPoint2 == null) {
                    helpText = getString(R.string.help_insert_2);
                }
                else if (mMapFragment.selectedPoint1 != null) {
                    helpText = getString(R.string.help_insert_3);
                }
                break;
            case Constants.CrosshairOp.OP_MOVE:
                if (mMapFragment.selectedPoint1 == null) {
                    helpText = getString(R.string.help_move_1);
                }
                else {
                    helpText = getString(R.string.help_move_2);
                }

                break;
            case Constants.CrosshairOp.OP_SHAPE_CIRCLE:
                if (mMapFragment.selectedPoint1 == null) {
                    helpText = getString(R.string.help_circle_1);
                } else {
                    helpText = getString(R.string.help_circle_2);
                }
                break;
            case Constants.CrosshairOp.OP_SHAPE_RECTANGLE:
                if (app.mCurrentPolygon == null || app.mCurrentPolygon.points == null ||
                        app.mCurrentPolygon.points.size() == 0) {
                    helpText = getString(R.string.help_rectangle_1);
                }
                else if (app.mCurrentPolygon.points.size() == 1) {
                    helpText = getString(R.string.help_rectangle_2);
                }
                else if (app.mCurrentPolygon.points.size() >= 2) {
                    helpText = getString(R.string.help_rectangle_3);
                }
                break;
            case Constants.CrosshairOp.OP_SPLIT_POLYGON:
                if (mMapFragment.selectedPoint1 == null && mMapFragment.selectedPoint2 == null) {
                    helpText = getString(R.string.help_split_poly_1);
                }
                else if (mMapFragment.selectedPoint1 != null && mMapFragment.selectedPoint2 == null) {
                    helpText = getString(R.string.help_split_poly_2);
                }
                break;
            default:
                break;
            }

            if (helpText != null) {
                tvHelp.setText(helpText);
                tvHelp.setVisibility(View.VISIBLE);
            } else {
                 tvHelp.setVisibility(View.GONE);
            }
        } else {
             tvHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the area and perimeter text: the current polygon's own values first, then totals
     * summed with BigDecimal over non-hole polygons when there is more than one polygon or none is
     * current. With A (current) at 100 m² and B at 50 m², the area text is A's value, then "Sum
     * 150 m²"-style text on a second line. The views are set on the UI thread, because Job and
     * loaders call this from elsewhere.
     */
    protected void updatePolygonMeasuresBox() {

        String areaText = "";
        String perimeterText = "";

        if (app.hasPolygons()) {
            if (app.mCurrentPolygon != null) {
                areaText += app.getAreaString(app.mCurrentPolygon.area);
                perimeterText += app.getIntermediateDistanceString((float)app.mCurrentPolygon.getPerimeter());
            }

            ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();

            if (polys.size() > 1 || app.mCurrentPolygon == null) {
                if (app.mCurrentPolygon != null) {
                    areaText += "\n";
                    perimeterText += "\n";
                }

                BigDecimal totalArea = new BigDecimal(0);
                BigDecimal totalPerimeter = new BigDecimal(0);

                synchronized (app.mLocker) {
                    for (AwesomePolygon p : polys) {
                        if (!p.isHole()) {
                            totalArea = totalArea.add(new BigDecimal(p.area));
                            totalPerimeter = totalPerimeter.add(new BigDecimal(p.getPerimeter()));
                        }
                    }
                }

                areaText += getString(R.string.area_sum) + " " + app.getAreaString(totalArea);
                perimeterText += getString(R.string.perimeter_sum) + " " +
                        app.getIntermediateDistanceString(totalPerimeter);
            }

        }

        final String aText = areaText;
        final String pText = perimeterText;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTopArea.setText(aText);
                infoTopPerimeter.setText(pText);

                if (app.hasPolygons()) {
                    if (cvInfoTop.getVisibility() != View.VISIBLE) {
                        cvInfoTop.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (cvInfoTop.getVisibility() == View.VISIBLE) {
                        cvInfoTop.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Plays a raw resource when "pin-sound" is on. One MediaPlayer is reset for each sound, so a
     * new sound cuts off the previous one. prepare runs synchronously. The descriptor is closed
     * once the source is set, and any failure, such as an unknown id, is only printed.
     */
    protected void playSound(int soundResId) {
        boolean enabled = privatePrefs.getBoolean("pin-sound", true);
        try {
            if (enabled) {

                AssetFileDescriptor afd = getResources().openRawResourceFd(soundResId);

                if (afd != null) {
                    if (mMediaPlayer == null) {
                        mMediaPlayer = new MediaPlayer();
                    } else
                        mMediaPlayer.reset();

                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                    afd.close();

                    mMediaPlayer.prepare();
                    mMediaPlayer.start();

                    currentSoundId = soundResId;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per retained fragment. For a VIEW intent, an http or geo link only adds a marker
     * and still loads the stored session. A path to an existing file is loaded on the thread pool
     * instead of the stored session. Otherwise loader 400 reads the stored polygons.
     */
    private void loadLastSession() {
        try {
            if (!mMapFragment.isInitLoadSession) {
                boolean loadLastSession = true;

                if (isOpenFile) {

                    Uri uri = getIntent().getData();

                    if (loadGeoHttpIntent(uri) || loadGeoIntent(uri)) {
                        loadLastSession = true;
                    }
                    else {
                        try {
                            File tempF = new File(uri.getPath());

                            if (tempF.exists()) {
                                loadLastSession = false;
                                new SessionLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new AwesomeLocalFile(tempF));
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (loadLastSession) {
                    getSupportLoaderManager().restartLoader(400, null, this);
                }

                mMapFragment.isInitLoadSession = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the map, then reads all stored polygons again through loader 400.
     */
    private void forceReloadSessionFromDatabase() {
        clearMap();
        getSupportLoaderManager().restartLoader(400, null, this);
    }

    /**
     * For http links the q parameter becomes the search text and label, and sll the position.
     * Earlier search markers are removed, the new one is added and the camera moves to it. Other
     * schemes return false, and errors print and return false.
     */
    private boolean loadGeoHttpIntent(Uri data) {

        try {
            String scheme = data.getScheme();
            if("http".equalsIgnoreCase(scheme)) {
                String q = data.getQueryParameter("q");
                etSearch.setText(q);
                LatLng pos = Utils.toLatLng(data.getQueryParameter("sll"));

                if (locationIcon == null) {
                    locationIcon = new TextIconGenerator(this);
                }

                locationIcon.setStyle(5);
                locationIcon.setAlpha(privatePrefs.getInt("description-alpha", 200));
                locationIcon.setTextSize(privatePrefs.getInt("description-size", 15));

                Marker mLabel = addLabelToPosition(q, pos, locationIcon, false);
                app.focusOnPoint(pos, true);

                if (mMapFragment.searchResults == null) {
                    mMapFragment.searchResults = new ArrayList<Marker>();
                }
                else {
                    for (Marker m : mMapFragment.searchResults) {
                        m.remove();
                    }
                    mMapFragment.searchResults.clear();
                }

                mMapFragment.searchResults.add(mLabel);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean loadGeoIntent(Uri data) {

        try {
            String scheme = data.getScheme();
            if("geo".equalsIgnoreCase(scheme)) {
                String q = data.getSchemeSpecificPart();

                // A URI such as geo:47.1,8.2?q=47.1,8.2(Home) has the scheme-specific part
                // "47.1,8.2?q=47.1,8.2(Home)", which gives parts "47.1,8.2" and label "Home".
                // Without a '?' parts is the whole of it, and without '(' and ')' the label is
                // parts.
                String parts = q.indexOf('?') >= 0 ? q.substring(0, q.indexOf('?')) : q;

                etSearch.setText(parts);

                LatLng pos = Utils.toLatLng(parts);

                String label = q.indexOf('(') >= 0 && q.indexOf(')') > q.indexOf('(')
                        ? q.substring(q.indexOf('(') + 1, q.indexOf(')')) : parts;

                if (locationIcon == null) {
                    locationIcon = new TextIconGenerator(this);
                }

                locationIcon.setStyle(5);
                locationIcon.setAlpha(privatePrefs.getInt("description-alpha", 200));
                locationIcon.setTextSize(privatePrefs.getInt("description-size", 15));

                Marker mLabel = addLabelToPosition(label, pos, locationIcon, false);
                app.focusOnPoint(pos, true);

                if (mMapFragment.searchResults == null) {
                    mMapFragment.searchResults = new ArrayList<Marker>();
                }
                else {
                    for (Marker m : mMapFragment.searchResults) {
                        m.remove();
                    }
                    mMapFragment.searchResults.clear();
                }

                mMapFragment.searchResults.add(mLabel);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void updateCrosshairOnMove() {
        updateCrosshairOnMove(getCrosshairCenter());
    }

    private void updateCrosshairOnMove(LatLng p) {
        updateCrosshairOnMove(p, false);
    }


    /**
     * Runs on every camera change and crosshair drag, and does nothing while the crosshair is
     * hidden unless forced. In pen mode each call appends a point once a stroke has started or the
     * pen is detached; otherwise it shows the add preview. Polygon and route modes refresh the
     * readout, then either pin the last point under a pincision rule or preview the current
     * operation. Spot mode only refreshes the readout.
     */
    private void updateCrosshairOnMove(LatLng crosshairPos, boolean force) {
        boolean crosshairOnScreen = rlCrosshair.getVisibility() == View.VISIBLE;

        if (force || crosshairOnScreen) {
            AwesomePolygon currentPoly = this.app.mCurrentPolygon;

            // free drawing: once started, the polygon follows the crosshair
            if (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_PEN) {
                if (mMapFragment.drawingStarted || mSpenDetached) {
                    addShape();
                    if (currentPoly != null) {
                        currentPoly.showDistances = false;
                        currentPoly.showPins = false;
                        currentPoly.showPinsWhenUnlocked = false;
                        currentPoly.canUpdate = false;
                        currentPoly.addPolygonPoint(new AwesomePoint(currentPoly, crosshairPos, -2.0), false, false, false);
                        currentPoly.setPointsUi();
                    }
                } else {
                    if (currentPoly != null) {
                        updateCrosshair();
                        showAddPreview(currentPoly, crosshairPos);
                    }
                }
            }
            else {
                switch (mMapFragment.crosshairMode) {
                    case Constants.CrosshairMode.MODE_POLYGON:
                    case Constants.CrosshairMode.MODE_ROUTE:
                        updateCrosshair(crosshairPos);

                        if (currentPoly != null) {
                            // pincision mode 1 keeps the last segment's length fixed, mode 2 its heading
                            if (mMapFragment.pincisionMode == Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE) {
                                // Fixed distance: the last point moves to pincisionFixedValue
                                // metres from the point before it, along the heading to the
                                // crosshair. With 20 m and the crosshair 35 m due east, the last
                                // point sits 20 m due east.
                                if (currentPoly.getLastPoint() != null) {
                                    AwesomePoint ap = currentPoly.getLastPoint();
                                    LatLng penLast = ap.prev.getPosition();
                                    double heading = SphericalUtil.computeHeading360(penLast, crosshairPos);
                                    LatLng newPos = SphericalUtil.computeOffset(penLast, mMapFragment.pincisionFixedValue, heading);
                                    currentPoly.movePoint(ap, newPos, false);
                                }
                            } else if (mMapFragment.pincisionMode == Constants.CrosshairOp.OP_ADD_FIXED_ANGLE) {
                                // Fixed angle: the heading is pincisionFixedValue degrees and only
                                // the distance follows the crosshair, so the last point slides
                                // along one bearing.
                                if (currentPoly.getLastPoint() != null) {
                                    AwesomePoint ap = currentPoly.getLastPoint();
                                    LatLng penLast = ap.prev.getPosition();
                                    double distance = SphericalUtil.computeDistanceBetween(penLast, crosshairPos);
                                    LatLng newPos = SphericalUtil.computeOffset(penLast, distance, mMapFragment.pincisionFixedValue);
                                    currentPoly.movePoint(ap, newPos, false);
                                }
                            } else {
                                switch (mMapFragment.crosshairOp) {
                                    case Constants.CrosshairOp.OP_ADD:
                                        showAddPreview(currentPoly, crosshairPos);
                                        break;
                                    case Constants.CrosshairOp.OP_INSERT:
                                        showInsertPreview(currentPoly, crosshairPos);
                                        break;
                                    case Constants.CrosshairOp.OP_MOVE:
                                        showMovePreview(currentPoly, crosshairPos);
                                        break;
                                    // Once two base corners exist, the crosshair sets the third
                                    // corner and the fourth is derived from the three. The two new
                                    // points are counted once, on the move that turns 2 points
                                    // into 4.
                                    case Constants.CrosshairOp.OP_SHAPE_RECTANGLE: {
                                        int pCount = currentPoly.getPointsCount();
                                        if (currentPoly.points != null && pCount > 1 && currentPoly.getShape() == AwesomePolygon.SHAPE_RECTANGLE) {
                                            AwesomePoint first = currentPoly.points.getFirst();
                                            LatLng p1 = first.getPosition();
                                            LatLng p2 = first.next.getPosition();
                                            LatLng trdPoint = SphericalUtil.compute3rdPointInRectangle(p1, p2, crosshairPos);
                                            LatLng frthPoint = Utils.computeFourthRectanglePoint(p1, p2, trdPoint);

                                            if (pCount == 2)
                                                app.incrementPointsCreated(2);
                                            currentPoly.setRectanglePoints(p1, p2, trdPoint, frthPoint);
                                        }
                                        break;
                                    }
                                    // After the centre tap, every move resizes the circle so its
                                    // edge passes through the crosshair.
                                    case Constants.CrosshairOp.OP_SHAPE_CIRCLE:
                                        if (currentPoly.getPointsCount() > 0 && currentPoly.getShape() == AwesomePolygon.SHAPE_CIRCLE) {
                                            currentPoly.setCircleRadius(crosshairPos);
                                        }
                                        break;
                                    // The second end of the split line is the point nearest the
                                    // crosshair. The first point and its two neighbours are
                                    // skipped, since a cut between them would leave no part to
                                    // split off.
                                    case Constants.CrosshairOp.OP_SPLIT_POLYGON: {
                                        AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                                        if (currentPoly.getPointsCount() > 0 && p1 != null) {
                                            AwesomePoint p2 = getClosestPointToCrosshair();

                                            if (p2 != null && p2 != p1 && p2 != p1.next &&
                                                    p2 != p1.prev) {
                                                mMapFragment.selectedPoint2 = p2;
                                                ArrayList<LatLng> ps = new ArrayList<>();
                                                ps.add(p1.getPosition());
                                                ps.add(p2.getPosition());

                                                if (mMapFragment.previewPolyline == null) {
                                                    initPreviewPolyline(ps);
                                                } else {
                                                    mMapFragment.previewPolyline.setPoints(ps);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_MOVE &&
                                mMapFragment.pincisionMode != Constants.CrosshairOp.OP_ADD_FIXED_ANGLE &&
                                mMapFragment.pincisionMode != Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE) {
                            Logger.i(TAG, "showMovePreview - 1");
                            showMovePreview(currentPoly, crosshairPos);
                        }

                        break;
                    case Constants.CrosshairMode.MODE_SPOT:
                        updateCrosshair();
                        break;
                }
            }
        }
    }

    /**
     * Draws a gray line from the last point to the crosshair and a selected, unclustered pin that
     * is not saved to the database. Both are created on the first call and only moved afterwards.
     * They are kept in the fragment so clearPreview can remove them.
     */
    private void showAddPreview(AwesomePolygon currentPoly, LatLng crosshairPos) {
        if (mPreviewEnabled && currentPoly.getPointsCount() > 0) {
            AwesomePoint lastPoint = currentPoly.getLastPoint();

            if (mMapFragment.previewPolyline == null) {
                // The first call draws a one-point line; later calls set it to the last point and
                // the crosshair.
                initPreviewPolyline(lastPoint.getPosition());
            } else {
                ArrayList<LatLng> ps = new ArrayList<>();
                ps.add(lastPoint.getPosition());
                ps.add(crosshairPos);
                mMapFragment.previewPolyline.setPoints(ps);
            }

            if (mMapFragment.previewPin == null) {
                mMapFragment.previewPin = new AwesomePoint(currentPoly, crosshairPos);
                mMapFragment.previewPin.disableSaveToDB();
                mMapFragment.previewPin.prev = lastPoint;
                mMapFragment.previewPin.animate = false;
                mMapFragment.previewPin.setSelected(true);
                mMapFragment.previewPin.setClustered(false);
                mMapFragment.previewPin.create();
            } else {
                mMapFragment.previewPin.disableSaveToDB();
                mMapFragment.previewPin.prev = lastPoint;
                mMapFragment.previewPin.move(crosshairPos, false);
            }
        }
    }

    /**
     * Needs both neighbours picked. It then draws p1, crosshair, p2 as one bent line, with the
     * preview pin linked between them.
     */
    private void showInsertPreview(AwesomePolygon currentPoly, LatLng crosshairPos) {
        if (mPreviewEnabled && currentPoly.getPointsCount() > 0 && mMapFragment.selectedPoint1 != null &&
                mMapFragment.selectedPoint2 != null) {
            AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
            AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;

            if (mMapFragment.previewPolyline == null) {
                ArrayList<LatLng> pps = new ArrayList<>();
                pps.add(p1.getPosition());
                pps.add(crosshairPos);
                pps.add(p2.getPosition());
                initPreviewPolyline(pps);
            } else {
                ArrayList<LatLng> ps = new ArrayList<>();
                ps.add(p1.getPosition());
                ps.add(crosshairPos);
                ps.add(p2.getPosition());
                mMapFragment.previewPolyline.setPoints(ps);
            }

            if (mMapFragment.previewPin == null) {
                mMapFragment.previewPin = new AwesomePoint(currentPoly, crosshairPos);
                mMapFragment.previewPin.disableSaveToDB();
                mMapFragment.previewPin.prev = p1;
                mMapFragment.previewPin.next = p2;
                mMapFragment.previewPin.animate = false;
                mMapFragment.previewPin.setClustered(false);
                mMapFragment.previewPin.setSelected(true);
                mMapFragment.previewPin.create();
            } else {
                mMapFragment.previewPin.disableSaveToDB();
                mMapFragment.previewPin.prev = p1;
                mMapFragment.previewPin.next = p2;
                mMapFragment.previewPin.move(crosshairPos, false);
            }
        }
    }

    /**
     * Works only for a selected point, type 0. For a locked polygon, a gray polygon shows the
     * whole shape moved by precalculateMove. Otherwise the line runs through the neighbours and
     * the crosshair: two points when the first or last point moves, three otherwise.
     */
    private void showMovePreview(AwesomePolygon currentPoly, LatLng crosshairPos) {
        Logger.i(TAG, "showMovePreview - 2");
        if (mPreviewEnabled && mMapFragment.selectedGeometry != null &&
                mMapFragment.selectedGeometry.getType() == 0) {
            AwesomePoint sp = (AwesomePoint) mMapFragment.selectedGeometry;
            AwesomePolygon poly = sp.getParent();
            if (poly.isLocked && poly.getPointsCount() > 0) {
                Logger.i(TAG, "showMovePreview - 3");
                Polygon pPoly = mMapFragment.previewPolygon;
                if (pPoly == null)
                    initPreviewPolygon(poly.precalculateMove(sp, sp.getPosition(), crosshairPos), poly.getStrokeWidth());
                else
                    pPoly.setPoints(poly.precalculateMove(sp, sp.getPosition(), crosshairPos));
            } else if (poly.getPointsCount() > 0) {
                AwesomePoint lastPoint = poly.getLastPoint();
                AwesomePoint firstPoint = poly.getFirstPoint();
                ArrayList<LatLng> polyPoints = new ArrayList<>();
                boolean isLastPoint = sp.equals(lastPoint);
                boolean isFirstPoint = sp.equals(firstPoint);

                if (isLastPoint) {
                    Logger.i(TAG, "Last Point here");
                    polyPoints.add(sp.prev.getPosition());
                    polyPoints.add(crosshairPos);
                } else if (isFirstPoint) {
                    polyPoints.add(crosshairPos);
                    polyPoints.add(sp.next.getPosition());
                } else {
                    polyPoints.add(sp.prev.getPosition());
                    polyPoints.add(crosshairPos);
                    polyPoints.add(sp.next.getPosition());
                }

                if (mMapFragment.previewPolyline == null) {
                    initPreviewPolyline(polyPoints);
                } else {
                    mMapFragment.previewPolyline.setPoints(polyPoints);
                }

                if (mMapFragment.previewPin == null) {
                    mMapFragment.previewPin = new AwesomePoint(currentPoly, crosshairPos);
                    mMapFragment.previewPin.disableSaveToDB();

                    if (isFirstPoint)
                        mMapFragment.previewPin.next = sp.next;
                    else if (isLastPoint)
                        mMapFragment.previewPin.prev = sp.prev;
                    else {
                        mMapFragment.previewPin.next = sp.next;
                        mMapFragment.previewPin.prev = sp.prev;
                    }

                    mMapFragment.previewPin.setClustered(false);
                    mMapFragment.previewPin.setSelected(true);
                    mMapFragment.previewPin.animate = false;
                    mMapFragment.previewPin.create();
                } else {
                    mMapFragment.previewPin.disableSaveToDB();

                    if (isFirstPoint) {
                        mMapFragment.previewPin.next = sp.next;
                    } else if (isLastPoint) {
                        mMapFragment.previewPin.prev = sp.prev;
                    } else {
                        mMapFragment.previewPin.next = sp.next;
                        mMapFragment.previewPin.prev = sp.prev;
                    }

                    mMapFragment.previewPin.move(crosshairPos, false);
                }
            }
        }
    }

    /**
     * Refreshes the readout for the crosshair's current map position.
     */
    private void updateCrosshair() {
        updateCrosshair(getCrosshairCenter());
    }

    /**
     * Hides the readout when there is nothing to measure from: no map, no current polygon or
     * points, delete or info, insert without both points, or move with nothing selected. Circles
     * measure from their centre. Pincision modes measure from the point before the last, with one
     * value fixed. Otherwise the readout measures from the last point.
     */
    private void updateCrosshair(LatLng crossPoint) {
        AwesomePolygon currentPoly = this.app.mCurrentPolygon;
        int crosshairOp = mMapFragment.crosshairOp;

        if (this.app.mMap == null || currentPoly == null ||
                currentPoly.points == null || currentPoly.points.size() <= 0 ||
                crosshairOp == Constants.CrosshairOp.OP_DELETE || crosshairOp == Constants.CrosshairOp.OP_INFO ||
                (crosshairOp == Constants.CrosshairOp.OP_INSERT &&
                        (mMapFragment.selectedPoint1 == null || mMapFragment.selectedPoint2 == null)) ||
                (crosshairOp == Constants.CrosshairOp.OP_MOVE && mMapFragment.selectedGeometry == null)) {

            crosshairTitle.setVisibility(View.GONE);
            crosshairSubtitle.setVisibility(View.GONE);
        } else {
            LatLng lastPoint = null;
            double distance = -1, heading = -1;

            if (currentPoly.getShape() == AwesomePolygon.SHAPE_CIRCLE) {
                lastPoint = currentPoly.getCircleCenter();
                distance = SphericalUtil.computeDistanceBetween(lastPoint, crossPoint);
                heading = SphericalUtil.computeHeading360(lastPoint, crossPoint);
            } else {
                if (mMapFragment.pincisionMode == Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE) {
                    if (currentPoly.getLastPoint() != null) {
                        AwesomePoint ap = currentPoly.getLastPoint();
                        lastPoint = ap.prev.getPosition();
                        distance = mMapFragment.pincisionFixedValue;
                        heading = SphericalUtil.computeHeading360(lastPoint, crossPoint);
                    }
                } else if (mMapFragment.pincisionMode == Constants.CrosshairOp.OP_ADD_FIXED_ANGLE) {
                    if (currentPoly.getLastPoint() != null) {
                        AwesomePoint ap = currentPoly.getLastPoint();
                        lastPoint = ap.prev.getPosition();
                        distance = SphericalUtil.computeDistanceBetween(lastPoint, crossPoint);
                        heading = mMapFragment.pincisionFixedValue;
                    }
                } else {
                    lastPoint = currentPoly.getLastPoint().getPosition();
                    distance = SphericalUtil.computeDistanceBetween(lastPoint, crossPoint);
                    heading = SphericalUtil.computeHeading360(lastPoint, crossPoint);
                }
            }

            // -1 marks a value that was never computed. A real 0 m distance is still shown.
            if (lastPoint == null || crossPoint == null || distance == -1 || heading == -1) {
                crosshairTitle.setVisibility(View.GONE);
                crosshairSubtitle.setVisibility(View.GONE);
            } else {
                String distanceStr = this.app.getIntermediateDistanceString((float) distance);
                String angle = this.app.numberFormat.format(heading) + "\u00B0";

                crosshairTitle.setText(distanceStr);
                crosshairSubtitle.setText(angle);

                if (crosshairTitle.getVisibility() != View.VISIBLE)
                    crosshairTitle.setVisibility(View.VISIBLE);
                if (crosshairSubtitle.getVisibility() != View.VISIBLE)
                    crosshairSubtitle.setVisibility(View.VISIBLE);
            }
        }

        // Every refresh marks the drawer header for an update, so opening the drawer fetches the
        // new place.
        this.needPlaceUpdate = true;
    }

    /**
     * Called when a marker has been clicked; passes point and polygon markers on to
     * handleGeometryClick and label markers to the cluster manager.
     * <p>
     * Returns true only if the marker was a label that has been passed on to the
     * cluster manager.
     */
    private boolean handleMarkerClick(Marker marker) {
        ClusterItem item = this.app.getMarkerWrapper(marker);
        String snippet = marker.getSnippet();
        boolean markerProcessed = false, markerIsLabel = false;

        // Only points and spots, types 0 and 2, go to the geometry handler. Everything else is
        // tried as a label.
        if (item != null && (item.getType() == 0 || item.getType() == 2)) {
            markerProcessed = handleGeometryClick((AwesomeGeometry) item);
        }

        if (!markerProcessed && snippet != null) {
            // Labels are recognised by their snippet prefix. Those go to the cluster manager, and
            // the true result stops the map's default marker handling.
            markerIsLabel = snippet.startsWith("isNormalLabel") || snippet.startsWith("point-description");
            if (markerIsLabel) {
                this.app.mClusterManager.onMarkerClick(marker);
            }
        }

        return markerIsLabel;
    }

    /**
     * Called whenever a general geometry has been clicked.
     */
    private boolean handleGeometryClick(AwesomeGeometry geo) {
        boolean geoProcessed = false;

        if (geo != null) {
            int gtype = geo.getType();

            // Labels, type 1, are never handled here.
            if (gtype != 1) {
                switch (mMapFragment.crosshairOp) {
                    case Constants.CrosshairOp.OP_INSERT:
                        // Building an insert pair by tapping markers: the first tap selects p1,
                        // and tapping it again clears it. A second point is kept only if it is
                        // p1's next or previous point; otherwise a hint shows.
                        if (this.app.mCurrentPolygon != null && gtype == 0) {
                            if (mMapFragment.selectedPoint1 == null) {
                                mMapFragment.selectedPoint1 = (BasePoint) geo;
                                mMapFragment.selectedPoint1.setSelected(true);
                                playSound(R.raw.lazer);
                            } else {
                                if (geo.equals(mMapFragment.selectedPoint1)) {
                                    mMapFragment.selectedPoint1.setSelected(false);
                                    mMapFragment.selectedPoint1 = null;
                                } else if (mMapFragment.selectedPoint2 != null && geo.equals(mMapFragment.selectedPoint2)) {
                                    if (geo.equals(mMapFragment.selectedPoint2)) {
                                        mMapFragment.selectedPoint2.setSelected(false);
                                        mMapFragment.selectedPoint2 = null;
                                    }
                                } else {
                                    if (mMapFragment.selectedPoint2 != null) {
                                        mMapFragment.selectedPoint2.setSelected(false);
                                    }

                                    mMapFragment.selectedPoint2 = (BasePoint) geo;
                                    AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                                    AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;

                                    // the second point must be a neighbour of the first
                                    if (p1.next.equals(p2) || p1.prev.equals(p2)) {
                                        mMapFragment.selectedPoint2.setSelected(true);
                                        playSound(R.raw.lazer);
                                    } else {
                                        mMapFragment.selectedPoint2 = null;

                                        showSnackBar(getString(R.string.hint_insert_pin_2));
                                    }
                                }
                            }
                        }

                        geoProcessed = true;
                        break;
                    // Delete works on the tapped marker itself rather than on the point nearest
                    // the crosshair.
                    case Constants.CrosshairOp.OP_DELETE:
                        removeGeometry(geo);
                        geoProcessed = true;
                        break;
                    case Constants.CrosshairOp.OP_MOVE:
                        // Tapping the selected geometry again clears the selection; tapping
                        // another one moves the selection to it with a sound.
                        if (mMapFragment.selectedGeometry != null && geo.equals(mMapFragment.selectedGeometry)) {
                            if (geo.equals(mMapFragment.selectedGeometry)) {
                                mMapFragment.selectedGeometry.setSelected(false);
                                mMapFragment.selectedGeometry = null;
                            }
                        } else {
                            if (mMapFragment.selectedGeometry != null) {
                                mMapFragment.selectedGeometry.setSelected(false);
                            }

                            mMapFragment.selectedGeometry = geo;
                            mMapFragment.selectedGeometry.setSelected(true);
                            playSound(R.raw.lazer);

                            if (mMapFragment.selectedGeometry.getType() == 1) {
                                if (((Label) mMapFragment.selectedGeometry).getParent() != null) {
                                    AwesomePolygon poly = (AwesomePolygon) ((Label) mMapFragment.selectedGeometry).getParent();
                                    if (poly.isLocked) {
                                        poly.setSelected(true);
                                        AwesomePoint first = poly.getFirstPoint();
                                        first.setSelected(true);
                                        mMapFragment.selectedGeometry = first;
                                    } else {
                                        mMapFragment.selectedGeometry = null;
                                    }
                                } else {
                                    mMapFragment.selectedGeometry = null;
                                }
                            }
                        }

                        geoProcessed = true;
                        break;
                }
            }
        }

        return geoProcessed;
    }

    /**
     * Handles a tap on the crosshair pin: either starts free drawing, leaves the
     * pincision mode, or runs the current crosshair operation, for example adding,
     * removing or moving a point.
     */
    private void handleCrosshairClick() {
        if ((mMapFragment.isCrosshairPinTap || isSlideMeTap)) {
            isSlideMeTap = false;
            clearPreview();
            if (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_PEN) {
                if (!mMapFragment.drawingStarted || mSpenDetached) {
                    mMapFragment.drawingStarted = true;
                    addShape();
                    AwesomePolygon currentPoly = app.mCurrentPolygon;
                    if (currentPoly != null) {
                        currentPoly.showDistances = false;
                        currentPoly.showPins = false;
                        currentPoly.canUpdate = false;
                        currentPoly.showPinsWhenUnlocked = false;
                        currentPoly.addPolygonPoint(new AwesomePoint(currentPoly, getCrosshairCenter()), false, false, false);
                        currentPoly.setPointsUi();
                        playSound(R.raw.tick);
                    }
                }
            } else {
                // A tap while a pincision rule is active only ends it and goes back to plain add.
                // It reclusters and refreshes totals without adding a point, because the
                // constrained last point is already placed.
                if (mMapFragment.pincisionMode == Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE ||
                        mMapFragment.pincisionMode == Constants.CrosshairOp.OP_ADD_FIXED_ANGLE) {
                    mMapFragment.pincisionMode = Constants.CrosshairOp.OP_ADD;
                    playSound(R.raw.tick);

                    this.app.cluster();
                    updatePolygonMeasuresBox();
                } else {
                    switch (mMapFragment.crosshairOp) {
                        case Constants.CrosshairOp.OP_ADD:
                            addShape();
                            addPointFromCrosshair();
                            break;
                        case Constants.CrosshairOp.OP_DELETE:
                            removePointFromCrosshair();
                            break;
                        case Constants.CrosshairOp.OP_SHAPE_RECTANGLE:
                            addShape();
                            addRectangle();
                            break;
                        case Constants.CrosshairOp.OP_SHAPE_CIRCLE:
                            addShape();
                            addCircle();
                            break;
                        case Constants.CrosshairOp.OP_MOVE:
                            movePoint();
                            break;
                        case Constants.CrosshairOp.OP_INSERT:
                            insertPoint();
                            break;
                        case Constants.CrosshairOp.OP_SPLIT_POLYGON:
                            splitPolygon();
                            break;
                        case Constants.CrosshairOp.OP_INFO:
                            showPinInfo();
                            break;
                    }
                }
            }
        }

        // Runs after every tap, even one ignored because pin taps are off, so the hint always
        // matches the selection.
        updateHelpText();
    }




    /**
     * Gray, semi-transparent, topmost and not clickable, with the moving polygon's stroke width.
     */
    private Polygon initPreviewPolygon(List<LatLng> points, float strokeWidth) {
        mMapFragment.previewPolygon = app.mMap.addPolygon(new PolygonOptions()
                .zIndex(Integer.MAX_VALUE)
                .strokeColor(Color.GRAY)
                .fillColor(Color.argb(150, 80, 80, 80))
                .visible(true)
                .addAll(points)
                .clickable(false)
                .strokeWidth(strokeWidth));
        return mMapFragment.previewPolygon;
    }

    /**
     * Gray 10 px line drawn above everything, geodesic when "is-geodesic" is on.
     */
    private Polyline initPreviewPolyline(LatLng point) {
        mMapFragment.previewPolyline = app.mMap.addPolyline(new PolylineOptions()
                .add(point)
                .geodesic(privatePrefs.getBoolean("is-geodesic", false))
                .color(Color.GRAY)
                .zIndex(Integer.MAX_VALUE)
                .visible(true)
                .width(10));
        return mMapFragment.previewPolyline;
    }

    private Polyline initPreviewPolyline(List<LatLng> points) {
        mMapFragment.previewPolyline = app.mMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .geodesic(privatePrefs.getBoolean("is-geodesic", false))
                .color(Color.GRAY)
                .zIndex(Integer.MAX_VALUE)
                .visible(true)
                .width(10));
        return mMapFragment.previewPolyline;
    }

    /**
     * Removes the pin, line and polygon previews and sets them to null, so the next preview call
     * creates them again.
     */
    private void clearPreview() {
        if (mMapFragment.previewPin != null) {
            mMapFragment.previewPin.remove();
            mMapFragment.previewPin = null;
        }
        if (mMapFragment.previewPolyline != null) {
            mMapFragment.previewPolyline.remove();
            mMapFragment.previewPolyline = null;
        }
        if (mMapFragment.previewPolygon != null) {
            mMapFragment.previewPolygon.remove();
            mMapFragment.previewPolygon = null;
        }
    }

    public void addShape() {
        addShape(null);
    }

    public void addShape(String title) {
        addShape(title, null);
    }

    /**
     * Outside spot mode, makes sure there is an unlocked current polygon. It creates the list if
     * needed, and a new polygon of the shape the operation calls for whenever none is current or
     * the current one is locked.
     */
    protected void addShape(String title, LatLng startPoint) {
        if (mMapFragment.crosshairMode != Constants.CrosshairMode.MODE_SPOT) {
            //If we are currently editing/creating geometries
            if (app.mGeometries == null) {
                app.mGeometries = new AwesomeGeometriesList();
            }
            if (app.mCurrentPolygon == null || app.mCurrentPolygon.isLocked) {
                int maxPolygons = -1;
                if (maxPolygons != -1 && app.mGeometries.size() >= maxPolygons) {
                    app.mCurrentPolygon = (AwesomePolygon) app.mGeometries.getPolygons().get(0);
                    app.mCurrentPolygon.setLocked(false, false);
                } else {
                    app.mCurrentPolygon = new AwesomePolygon(getCurrentShape(), AwesomePolygon.NO_ID);
                    app.mGeometries.add(app.mCurrentPolygon);
                    app.incrementPolygonsCreated();
                }
            }
        }
    }

    /**
     * Rectangle and circle operations make shaped polygons; every other operation makes a plain
     * polygon.
     */
    protected int getCurrentShape() {
        return mMapFragment.crosshairOp == Constants.CrosshairOp.OP_SHAPE_RECTANGLE
                ? AwesomePolygon.SHAPE_RECTANGLE
                : (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_SHAPE_CIRCLE
                ? AwesomePolygon.SHAPE_CIRCLE
                : AwesomePolygon.SHAPE_POLYGON);
    }

    public void addPointFromCrosshair() {
        LatLng point = getCrosshairCenter();
        addPolygonPoint(point);
    }

    /**
     * Adds a point at the last fused fix. It shows a message when location is hidden or the map is
     * missing, and does nothing when there is no fix.
     */
    public void addPointToCurrentLocation() {
        if (app.mMap != null && app.isUserLocationShown()) {
            Location l = app.mMyFusedLocation.getLastLocation();
            if (l != null) {
                addPolygonPoint(new LatLng(l.getLatitude(), l.getLongitude()));
            }
        } else if (!app.isUserLocationShown()) {
            showErrorMessage(getString(R.string.my_location_off));
        } else {
            showErrorMessage(getString(R.string.map_not_created));
        }
    }

    /**
     * Entry point for every new point: crosshair taps, the floating button and both track
     * triggers. Spot mode opens the spot dialog instead. Otherwise it ensures a current polygon,
     * removes search markers, plays a tick, adds the point, counts it and refreshes totals.
     */
    @Override
    public void addPolygonPoint(LatLng point) {
        if (app.mMap != null) {
            clearPreview();
            if (mMapFragment.crosshairMode == Constants.CrosshairMode.MODE_SPOT) {
                addSpot(point);
            } else {
                addShape();
                int maxPoints = -1;
                if (maxPoints != -1 && app.mCurrentPolygon.getPointsCount() >= maxPoints) {
                    showBuyMeasureMapDialog();
                    return;
                }
                addUndoCheckpoint();
                playSound(R.raw.tick);
                app.mCurrentPolygon.addPoint(point);
                app.incrementPointsCreated();
                updatePolygonMeasuresBox();
            }
        }
    }

    /**
     * Dialog for a new spot. The icon starts from "default-spot-icon", and a picked icon becomes
     * the new default. Create names the spot from the title, or as the spot label, a dash and the
     * number of spots already listed, so with two spots the new one ends in "-2".
     */
    private void addSpot(final LatLng point) {
        View root = getLayoutInflater().inflate(R.layout.spot_create_dialog, null);
        final EditText title = (EditText) root.findViewById(R.id.title_et);
        final EditText description = (EditText) root.findViewById(R.id.description_et);
        final ImageView icon = (ImageView) root.findViewById(R.id.icon);
        final Switch showSpotInMap = (Switch) root.findViewById(R.id.spot_name_show_in_map);

        currentSpotIcon = privatePrefs.getInt("default-spot-icon", 0);
        icon.setImageResource(SpotIconFetcher.getResourceById(currentSpotIcon));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotIconPicker spotPicker = new SpotIconPicker(BaseMainActivity.this, icon, new SpotIconPicker.OnIconPickedListener() {
                    @Override
                    public void onIconPicked(int iconId, int resource) {
                        currentSpotIcon = iconId;
                        icon.setImageResource(resource);
                        privatePrefs.edit().putInt("default-spot-icon", iconId).commit();
                    }
                });
                spotPicker.show();
            }
        });
        new MaterialDialog.Builder(this)
                .setCustomView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        if (app.mGeometries == null) {
                            app.mGeometries = new AwesomeGeometriesList();
                        }
                        Spot spot = new Spot(app, point);
                        if (title.getText().length() > 0) {
                            spot.name = title.getText().toString();
                        } else {
                            spot.name = getString(R.string.spot) + "-" + app.mGeometries.getSpotsCount();
                        }
                        spot.descriptionText = description.getText().toString();
                        spot.setSpotIcon(currentSpotIcon);
                        spot.showDescription = showSpotInMap.isChecked();
                        spot.setNameLabelVisible(showSpotInMap.isChecked());
                        spot.create();
                        app.mGeometries.add(spot);
                        playSound(R.raw.tick);

                        app.incrementSpotsCreated();
                        hideSoftKeyboard();

                        return true;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideSoftKeyboard();
                    }
                })
                .create().show();
        // Opening the spot dialog ends tutorial 0 when it is at step 2.
        if (mTutorials.hasTutorial()) {
            if (mTutorials.getCurrentStep() == 2 && mTutorials.getCurrentTutorial() == 0) {
                mTutorials.cancelTutorial();
            }
        }
    }

    /**
     * Builds a new label generator on each call, with the given style and the description alpha
     * and size preferences.
     */
    public Marker addLabelToPosition(String text, LatLng point, int style, boolean draggable) {
        TextIconGenerator label = new TextIconGenerator(this);
        label.setStyle(style);
        label.setAlpha(privatePrefs.getInt("description-alpha", 200));
        label.setTextSize(privatePrefs.getInt("description-size", 15));
        return addLabelToPosition(text, point, label, draggable);
    }

    /**
     * Returns null without a map, so callers that keep the marker may store a null.
     */
    public Marker addLabelToPosition(String text, LatLng point, TextIconGenerator style, boolean draggable) {
        return app.mMap != null ? app.mMap.addMarker(new MarkerOptions()
                .position(point)
                .draggable(draggable)
                .title(text)
                .icon(BitmapDescriptorFactory.fromBitmap(style.makeIcon(text)))) : null;
    }

    /**
     * Needs a current polygon with at least one point, then removes whatever is nearest the
     * crosshair. That may be a pin, a spot, or a locked polygon via its title label.
     */
    private void removePointFromCrosshair() {
        if (app.mCurrentPolygon != null && app.mCurrentPolygon.points != null && app.mCurrentPolygon.points.size() >= 1) {
            AwesomeGeometry geo = getClosestGeometryToCrosshair();
            removeGeometry(geo);
        } else {
            showErrorMessage(getString(R.string.no_points_to_remove));
        }
    }

    // Geometry types: 0 = point, 1 = label, 2 = spot, 3 = polygon
    private void removeGeometry(AwesomeGeometry geo) {
        // Points are removed at once with undo handling and a zap; labels and polygons ask first;
        // spots leave the list and the map at once.
        switch (geo.getType()) {
            case 0:
                addUndoCheckpoint();
                playSound(R.raw.zap);
                app.mCurrentPolygon.removePoint((AwesomePoint) geo);
                updatePolygonMeasuresBox();
                break;
            case 1:
                if (((Label) geo).getParent() != null) {
                    AwesomePolygon poly = (AwesomePolygon) ((Label) geo).getParent();
                    showDeletePolygonDialog(poly);
                }
                break;
            case 2:
                Spot spot = (Spot) geo;
                if (app.mGeometries != null) {
                    app.mGeometries.remove(spot);
                }
                spot.remove();
                playSound(R.raw.zap);
                break;
            case 3:
                showDeletePolygonDialog((AwesomePolygon) geo);
                break;
            default:
                break;
        }
    }

    /**
     * Asks before deleting the polygon, naming it by title. Only yes removes it through App.
     */
    private void showDeletePolygonDialog(final AwesomePolygon poly) {
        new MaterialDialog.Builder(this)
                .setTitle(getString(R.string.remove_polygon))
                .setMessage(getString(R.string.msg_remove_polygon) + " '" + poly.title + "'?")
                .setCancelOnTouchOutside(true)
                .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        app.removeGeometry(poly);
                        return true;
                    }
                })
                .setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        return true;
                    }
                }).create().show();
    }

    /**
     * Two-tap move. The first tap selects the nearest point or spot of any polygon. For a locked
     * polygon the whole polygon is selected and a gray copy is shown, and a circle is always moved
     * by its first point. The second tap moves the selection to the crosshair: unlocked polygons
     * move one point, locked ones go through poly.move and a containment check, and spots move.
     */
    private void movePoint() {
        if (mMapFragment.previewPolygon != null) {
            mMapFragment.previewPolygon.remove();
            mMapFragment.previewPolygon = null;
        }
        if (mMapFragment.selectedGeometry == null) {
            AwesomeGeometry selectedGeo = mMapFragment.selectedGeometry = getClosestBasePointToCrosshair();
            if (selectedGeo != null) {
                if (selectedGeo.getType() == 0) {
                    AwesomePoint ap = (AwesomePoint) selectedGeo;
                    AwesomePolygon poly = ap.getParent();
                    if (poly != null && poly.isLocked) {
                        poly.setSelected(true);
                        if (poly.getShape() == AwesomePolygon.SHAPE_CIRCLE) {
                            mMapFragment.selectedGeometry = poly.getFirstPoint();
                        }
                        List<LatLng> points = poly.getPoints();
                        initPreviewPolygon(points, poly.getStrokeWidth());
                    }
                    ap.setPointVisible(true);
                }
                mMapFragment.selectedGeometry.setSelected(true);
                playSound(R.raw.lazer);
            } else {
                showErrorMessage(getString(R.string.cannot_move_point));
            }
        } else {
            LatLng toPos = getCrosshairCenter();
            AwesomeGeometry selectedGeo = mMapFragment.selectedGeometry;
            switch (mMapFragment.selectedGeometry.getType()) {
                case 0:
                    AwesomePoint ap = (AwesomePoint) mMapFragment.selectedGeometry;
                    AwesomePolygon poly = ap.getParent();
                    if (poly != null) {
                        if (!poly.isLocked) {
                            poly.movePoint(ap, toPos, true);
                        } else {
                            poly.move(ap, ap.getPosition(), toPos, true);
                            checkIfPolygonContained(poly, true);
                        }
                    }
                    addUndoCheckpoint();
                    updatePolygonMeasuresBox();
                    break;
                case 2:
                    Spot spot = (Spot) mMapFragment.selectedGeometry;
                    spot.move(toPos, true);
                    break;
            }
            // A locked polygon's pin made visible for the move is hidden again unless its polygon
            // shows pins.
            if (selectedGeo.getType() == 0) {
                AwesomePoint point = (AwesomePoint) selectedGeo;
                AwesomePolygon poly = point.getParent();
                if (poly.isLocked && !point.getParent().showPins) {
                    point.setPointVisible(false);
                }
                poly.setSelected(false);
            }
            playSound(R.raw.tick);
            mMapFragment.selectedGeometry.setSelected(false);
            mMapFragment.selectedGeometry = null;
        }
    }

    /**
     * Three taps. The first selects the nearest point. The second picks p1's next point when the
     * tapped point has a higher index, else its previous point. The third inserts at the
     * crosshair, passing the higher-indexed of the two. With p1 at index 3 and a tap near index 5,
     * p2 becomes index 4, and 4 is passed. At least two points are needed.
     */
    protected void insertPoint() {
        if (app.mCurrentPolygon != null && app.mCurrentPolygon.points != null && app.mCurrentPolygon.points.size() >= 2) {
            int maxPoints = -1;
            if (maxPoints != -1 && app.mCurrentPolygon.getPointsCount() >= maxPoints) {
                showBuyMeasureMapDialog();
                return;
            }
            if (mMapFragment.selectedPoint1 == null) {
                mMapFragment.selectedPoint1 = getClosestPointToCrosshair();
                if (mMapFragment.selectedPoint1 != null) {
                    mMapFragment.selectedPoint1.setSelected(true);
                    playSound(R.raw.lazer);
                }
            } else if (mMapFragment.selectedPoint2 == null) {
                mMapFragment.selectedPoint2 = getClosestPointToCrosshair();
                if (mMapFragment.selectedPoint2 != null) {
                    AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                    AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;
                    if (p2.getIndex() > p1.getIndex()) {
                        mMapFragment.selectedPoint2 = p1.next;
                    } else {
                        mMapFragment.selectedPoint2 = p1.prev;
                    }
                    if (mMapFragment.selectedPoint2 != null) {
                        mMapFragment.selectedPoint2.setSelected(true);
                        playSound(R.raw.lazer);
                    }
                }
            } else {
                addUndoCheckpoint();

                if (app.mCurrentPolygon != null && mMapFragment.selectedPoint1 != null && mMapFragment.selectedPoint2 != null) {
                    playSound(R.raw.tick);
                    AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                    AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;
                    app.mCurrentPolygon.insertPoint(getCrosshairCenter(), p2.getIndex() > p1.getIndex() ? p2 : p1);
                    app.incrementPointsCreated();
                }

                mMapFragment.selectedPoint1.setSelected(false);
                mMapFragment.selectedPoint2.setSelected(false);
                mMapFragment.selectedPoint1 = null;
                mMapFragment.selectedPoint2 = null;
            }
            updatePolygonMeasuresBox();
        } else {
            showSnackBar(Utils.getColoredString(getString(R.string.cannot_insert_point), "#f44444"));
        }
    }

    /**
     * Splitting needs a current polygon with at least four points. The first call selects the
     * nearest point and starts a gray preview line at it; the next takes the nearest point as the
     * line's other end.
     */
    private void splitPolygon() {
        if (app.mCurrentPolygon == null) {
            showSnackBar(Utils.getColoredString(getString(R.string.unlocked_polygon_required), "#f44444"));
        } else if (app.mCurrentPolygon.points == null || app.mCurrentPolygon.points.size() < 4) {
            showSnackBar(Utils.getColoredString(getString(R.string.split_poly_min_points), "#f44444"));
        } else {
            int maxPoints = -1;
            if (maxPoints != -1 && app.mCurrentPolygon.getPointsCount() >= maxPoints) {
                showBuyMeasureMapDialog();
                return;
            }
            if (mMapFragment.selectedPoint1 == null) {
                mMapFragment.selectedPoint1 = getClosestPointToCrosshair();
                if (mMapFragment.selectedPoint1 != null) {
                    mMapFragment.selectedPoint1.setSelected(true);
                    playSound(R.raw.lazer);
                }
                if (mMapFragment.previewPolyline == null) {
                    initPreviewPolyline(mMapFragment.selectedPoint1.getPosition());
                }
            } else {
                mMapFragment.selectedPoint2 = getClosestPointToCrosshair();
                AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;
                // The second end may not be the first point or either of its neighbours; such a
                // pick is dropped with a hint.
                if (p2 == mMapFragment.selectedPoint1 || p2 == p1.next || p2 == p1.prev) {
                    mMapFragment.selectedPoint2 = null;
                    showSnackBar(Utils.getColoredString(getString(R.string.split_poly_consecutive_points), "#f44444"));
                }
                if (mMapFragment.selectedPoint2 != null) {
                    playSound(R.raw.lazer);
                    showSplitPolygonDialog();
                }
            }
        }
    }


    /**
     * Splits on a background thread. Counts, totals and the readout are refreshed on the UI thread
     * after.
     */
    class SplitPolygonAsync extends AsyncTask<AwesomePoint, Void, Boolean> {
        @Override
        protected Boolean doInBackground(AwesomePoint... params) {
            app.mCurrentPolygon.split(params[0], params[1]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            app.incrementPolygonsCreated();
            updatePolygonMeasuresBox();
            updateCrosshair();
        }
    }

    /**
     * Every outcome goes back to add, clears the selection and removes the split line. Only yes
     * runs the split.
     */
    private void showSplitPolygonDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .setTitle(R.string.split_polygon)
                .setMessage(R.string.split_polygon_confirm)
                .setCancelOnTouchOutside(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mMapFragment.crosshairOp = Constants.CrosshairOp.OP_ADD;
                        cancelPointSelection();
                        if (mMapFragment.previewPolyline != null) {
                            mMapFragment.previewPolyline.remove();
                            mMapFragment.previewPolyline = null;
                        }
                    }
                })
                .setNegativeButton(R.string.no, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        mMapFragment.crosshairOp = Constants.CrosshairOp.OP_ADD;
                        cancelPointSelection();
                        if (mMapFragment.previewPolyline != null) {
                            mMapFragment.previewPolyline.remove();
                            mMapFragment.previewPolyline = null;
                        }
                        return true;
                    }
                })
                .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialog, int id) {
                        addUndoCheckpoint();
                        if (app.mCurrentPolygon != null &&
                                mMapFragment.selectedPoint1 != null &&
                                mMapFragment.selectedPoint2 != null) {
                            playSound(R.raw.tick);
                            AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                            AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;
                            new SplitPolygonAsync().execute(p1, p2);
                        }
                        mMapFragment.crosshairOp = Constants.CrosshairOp.OP_ADD;
                        cancelPointSelection();
                        if (mMapFragment.previewPolyline != null) {
                            mMapFragment.previewPolyline.remove();
                            mMapFragment.previewPolyline = null;
                        }
                        return  true;
                    }
                });

        builder.create().show();
    }

    /**
     * Deselects and forgets both insert and split points and the moved geometry, then refreshes
     * the icon and the hint.
     */
    private void cancelPointSelection() {
        if (mMapFragment.selectedPoint1 != null) {
            mMapFragment.selectedPoint1.setSelected(false);
            mMapFragment.selectedPoint1 = null;
        }
        if (mMapFragment.selectedPoint2 != null) {
            mMapFragment.selectedPoint2.setSelected(false);
            mMapFragment.selectedPoint2 = null;
        }
        if (mMapFragment.selectedGeometry != null) {
            mMapFragment.selectedGeometry.setSelected(false);
            mMapFragment.selectedGeometry = null;
        }
        updateSlideMeModeIcon();
        updateHelpText();
    }

    /**
     * The first two taps place the base corners, moves set the other two, and the next tap saves
     * the points and asks to lock.
     */
    private void addRectangle() {
        addUndoCheckpoint();
        AwesomePolygon poly = app.mCurrentPolygon;
        if (poly != null) {
            if (poly.getPointsCount() < 2) {
                poly.addPoint(getCrosshairCenter());
                app.incrementPointsCreated();
            } else {
                poly.savePoints();
                showLockPolygonDialog(poly);
            }
        }
        playSound(R.raw.tick);
        updatePolygonMeasuresBox();
    }

    /**
     * The first tap sets the centre, and selectedPoint1 tracks it for the hint. The second sets
     * the radius, saves, and asks to lock.
     */
    private void addCircle() {
        AwesomePolygon poly = app.mCurrentPolygon;
        if (poly != null) {
            addUndoCheckpoint();
            playSound(R.raw.tick);
            if (poly.getPointsCount() == 0) {
                mMapFragment.selectedPoint1 = poly.setCircleCenter(getCrosshairCenter());
            } else {
                poly.setCircleRadius(getCrosshairCenter());
                mMapFragment.selectedPoint1 = null;
                mMapFragment.selectedPoint2 = null;
                poly.savePoints();
                showLockPolygonDialog(poly);
            }
        }
        updatePolygonMeasuresBox();
    }

    /**
     * Opens the info window of whatever geometry is nearest the crosshair.
     */
    private void showPinInfo() {
        AwesomeGeometry geo = getClosestGeometryToCrosshair();
        if (geo != null) {
            geo.showInfoWindow();
        }
    }

    /**
     * Takes the crosshair view's centre, including its translation, as a screen point and projects
     * it onto the map. With left 100, width 60 and translationX 20, x is 150. Without a map the
     * result is (0, 0).
     */
    @Override
    public LatLng getCrosshairCenter() {
        LatLng center;
        if (app.mMap != null) {
            int cx = (int)(rlCrosshair.getLeft() + rlCrosshair.getWidth() / 2.0 + rlCrosshair.getTranslationX());
            int cy = (int)(rlCrosshair.getTop() + rlCrosshair.getHeight() / 2.0 + rlCrosshair.getTranslationY());
            center = app.mMap.getProjection().fromScreenLocation(new Point(cx, cy));
        } else {
            center = new LatLng(0, 0);
        }
        return center;
    }

    /**
     * Point of the current polygon nearest the crosshair by spherical distance, or null when there
     * is none.
     */
    private AwesomePoint getClosestPointToCrosshair() {
        AwesomePoint point = null;
        AwesomePolygon currentPoly = app.mCurrentPolygon;
        if (currentPoly != null && currentPoly.points != null){
            LatLng p1, p2 = getCrosshairCenter();
            double dist;
            double closestDistance = Double.MAX_VALUE;
            for (AwesomePoint ap : currentPoly.points) {
                p1 = ap.getPosition();
                dist = SphericalUtil.computeDistanceBetween(p1, p2);
                if (dist < closestDistance){
                    closestDistance = dist;
                    point = ap;
                }
            }
        }
        return point;
    }

    /**
     * Nearest point across all polygons and all spots, so a move can pick anything on the map.
     */
    private BasePoint getClosestBasePointToCrosshair() {
        BasePoint closestPoint = null;
        LatLng p1, cPoint = getCrosshairCenter();
        double dist;
        double closestDistance = Double.MAX_VALUE;
        if (app.hasPolygons()) {
            for (AwesomePolygon poly : app.getPolygons()) {
                for (AwesomePoint ap : poly.points) {
                    p1 = ap.getPosition();
                    dist = SphericalUtil.computeDistanceBetween(p1, cPoint);
                    if (dist < closestDistance) {
                        closestDistance = dist;
                        closestPoint = ap;
                    }
                }
            }
        }
        if (app.hasSpots()) {
            for (Spot spot : app.getSpots()) {
                dist = SphericalUtil.computeDistanceBetween(spot.getPosition(), cPoint);
                if (dist < closestDistance) {
                    closestDistance = dist;
                    closestPoint = spot;
                }
            }
        }
        return closestPoint;
    }

    private AwesomeGeometry getClosestGeometryToCrosshair() {
        return this.getClosestGeometryToCrosshair(true, true, true);
    }

    /**
     * Locked polygons are measured at their title label. Pins come only from the current polygon,
     * then spots are compared. The nearest of all wins.
     */
    private AwesomeGeometry getClosestGeometryToCrosshair(boolean includePolygons,
                                                          boolean includeSpots,
                                                          boolean includePins) {
        AwesomeGeometry geo = null;
        if (app.hasGeometries()) {
            LatLng point = getCrosshairCenter();
            double dist;
            double closestDistance = Double.MAX_VALUE;

            if (app.hasPolygons()) {
                if (includePolygons) {
                    for (AwesomePolygon poly : app.mGeometries.getPolygons()) {
                        if (poly.titleLabel != null && poly.isLocked) {
                            dist = SphericalUtil.computeDistanceBetween(
                                    poly.titleLabel.getPosition(), point);
                            if (dist < closestDistance) {
                                closestDistance = dist;
                                geo = poly;
                            }
                        }
                    }
                }

                AwesomePolygon currentPoly = app.mCurrentPolygon;
                if (currentPoly != null && currentPoly.points != null && includePins) {
                    for (AwesomePoint ap : currentPoly.points) {
                        dist = SphericalUtil.computeDistanceBetween(ap.getPosition(), point);
                        if (dist < closestDistance) {
                            closestDistance = dist;
                            geo = ap;
                        }
                    }
                }
            }
            if (app.hasSpots() && includeSpots) {
                for (Spot spot : app.mGeometries.getSpots()) {
                    dist = SphericalUtil.computeDistanceBetween(spot.getPosition(), point);
                    if (dist < closestDistance) {
                        closestDistance = dist;
                        geo = spot;
                    }
                }
            }
        }
        return geo;
    }

    @Override
    public void onCrosshairReset() {
        resetCrosshair();
    }

    /**
     * Animates the crosshair back to its resting place over 300 ms and refreshes the readout when
     * it lands.
     */
    @Override
    public void resetCrosshair() {
        if (rlCrosshair != null) {
            rlCrosshair.animate()
                    .translationY(0)
                    .translationX(0)
                    .setDuration(300)
                    .setListener(new Animator.AnimatorListener(){

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updateCrosshairOnMove();
                        }
                    }).start();
        }
    }

    /**
     * Transparent mode drops elevation and background on both toolbar cards. Opaque mode uses
     * white cards with 2dp elevation. Icons are then tinted to match.
     */
    @Override
    public void onTransparentToolbar(boolean enabled) {

        int dp2 = Utils.convertDipToPixels(app, 2);
        CardView bottomToolbar = (CardView)mToolbarBottom.getSlidableView();

        if (enabled) {
            cvToolbarTop.setCardElevation(0);
            cvToolbarTop.setCardBackgroundColor(Color.TRANSPARENT);
            if (bottomToolbar != null) {
                bottomToolbar.setCardElevation(0);
                bottomToolbar.setCardBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            cvToolbarTop.setCardElevation(dp2);
            cvToolbarTop.setCardBackgroundColor(Color.WHITE);
            if (bottomToolbar != null) {
                bottomToolbar.setCardElevation(dp2);
                bottomToolbar.setCardBackgroundColor(Color.WHITE);
            }
        }
        updateToolbarButtonColors();
    }

    /**
     * White icons only when the toolbar is transparent over a satellite or hybrid map; otherwise
     * dark grey. ibExpandToolbar has no binding and must be assigned before this runs.
     */
    private void updateToolbarButtonColors() {

        // Defaults to satellite, the same default as onMapTypeChanged and setupMap.
        int mapType = privatePrefs.getInt("map-type", Constants.MapType.TYPE_SATELLITE);
        int tintColor;

        if (privatePrefs.getBoolean("transparent-toolbar", false) &&
                (mapType == Constants.MapType.TYPE_SATELLITE || mapType == Constants.MapType.TYPE_HYBRID)){
            tintColor = Color.WHITE;
        } else {
            tintColor = Color.parseColor("#202020");
        }
        btnSearch.tintDrawable(tintColor);
        btnSnapshot.tintDrawable(tintColor);
        ibHelp.tintDrawable(tintColor);
        ibSettings.tintDrawable(tintColor);
        btnGeometries.tintDrawable(tintColor);
        ibShowHide.tintDrawable(tintColor);
        btnUndo.tintDrawable(tintColor);
        btnRedo.tintDrawable(tintColor);
        btnMapExtensions.tintDrawable(tintColor);
        btnClearMap.tintDrawable(tintColor);
        btnLockPolygon.tintDrawable(tintColor);
        ibExpandToolbar.tintDrawable(tintColor);
        ibMenu.tintDrawable(tintColor);
        updateCrosshairModeIcon();
        updateLocationIcon();
    }

    /**
     * Picks the location button icon: navigation for driving in any case, then on, follow (tinted
     * with the theme color) or off. The dark or light set depends on the same rule as the toolbar
     * tint.
     */
    protected void updateLocationIcon() {

        int mapType = privatePrefs.getInt("map-type", Constants.MapType.TYPE_SATELLITE);

        if (privatePrefs.getBoolean("transparent-toolbar", false) &&
                (mapType == Constants.MapType.TYPE_SATELLITE || mapType == Constants.MapType.TYPE_HYBRID)){
            if (app.mMap != null) {
                int fusedMode = app.mMyFusedLocation.getMode();
                if (fusedMode == MyFusedLocation.MODE_DRIVING) {
                    btnMyLocation.setImageResource(R.drawable.ic_maps_navigation_dark);
                } else if (app.mMap.isMyLocationEnabled()) {
                    switch (fusedMode) {
                        case MyFusedLocation.MODE_NORMAL:
                            btnMyLocation.setImageResource(R.drawable.ic_my_location_on_dark);
                            break;
                        case MyFusedLocation.MODE_FOLLOW:
                            btnMyLocation.setImageDrawable(tintDrawable(R.drawable.ic_location_on_blue, app.themeColor));
                            break;
                    }
                } else {
                    btnMyLocation.setImageResource(R.drawable.ic_my_location_off_dark);
                }
            } else {
                btnMyLocation.setImageResource(R.drawable.ic_my_location_off_dark);
            }
        } else {
            if (app.mMap != null) {
                int fusedMode = app.mMyFusedLocation.getMode();
                if (fusedMode == MyFusedLocation.MODE_DRIVING) {
                    btnMyLocation.setImageResource(R.drawable.ic_maps_navigation_light);
                } else if (app.mMap.isMyLocationEnabled()) {
                    switch (fusedMode) {
                        case MyFusedLocation.MODE_NORMAL:
                            btnMyLocation.setImageResource(R.drawable.ic_my_location_on_light);
                            break;
                        case MyFusedLocation.MODE_FOLLOW:
                            btnMyLocation.setImageDrawable(tintDrawable(R.drawable.ic_location_on_blue, app.themeColor));
                            break;
                    }
                } else {
                    btnMyLocation.setImageResource(R.drawable.ic_my_location_off_light);
                }
            } else {
                btnMyLocation.setImageResource(R.drawable.ic_my_location_off_light);
            }
        }
    }

    protected boolean isFocusedOnMyLocation() {
        return app.isFocusedOnMyLocation();
    }
    /**
     * Mode icon only. The settings version below also shows a snackbar and enables the menu items.
     */
    private void updateCrosshairModeIcon() {
        if (mMapFragment.crosshairMode == Constants.CrosshairMode.MODE_POLYGON) {
            btnCrosshairMode.setImageResource(R.drawable.ic_superf_light);
        } else if (mMapFragment.crosshairMode == Constants.CrosshairMode.MODE_ROUTE) {
            btnCrosshairMode.setImageResource(R.drawable.ic_long_light);
        } else {
            btnCrosshairMode.setImageResource(R.drawable.ic_spot_light);
        }
    }

    /**
     * Shows the mode's icon and a snackbar on every call, restore included. Spot mode disables
     * insert, rectangle, circle, pen, tracking and pincision.
     */
    private void updateCrosshairModeSettings() {
        if (mMapFragment.crosshairMode == Constants.CrosshairMode.MODE_POLYGON) {
            btnCrosshairMode.setImageResource(R.drawable.ic_superf_light);
            showSnackBar(R.string.crosshair_mode_polygon);
        } else if (mMapFragment.crosshairMode == Constants.CrosshairMode.MODE_ROUTE) {
            btnCrosshairMode.setImageResource(R.drawable.ic_long_light);
            showSnackBar(R.string.crosshair_mode_line);
        } else {
            btnCrosshairMode.setImageResource(R.drawable.ic_spot_light);
            showSnackBar(R.string.crosshair_mode_spot);
        }

        // shape tools are disabled in spot mode
        boolean enable = mMapFragment.crosshairMode != Constants.CrosshairMode.MODE_SPOT;
        mMagicMenuPopup.setItemEnabled(R.id.cop_insert, enable);
        mMagicMenuPopup.setItemEnabled(R.id.cop_rectangle, enable);
        mMagicMenuPopup.setItemEnabled(R.id.cop_circle, enable);
        mMagicMenuPopup.setItemEnabled(R.id.cop_pen, enable);
        mMagicMenuPopup.setTrackButtonEnabled(enable);
        mMagicMenuPopup.setPincisionEnabled(enable);
    }

    @Override
    public void onMyLocationEnabled(boolean enabled) {
        // Without a map nothing changes, including the button icon. Without location permission
        // the layer stays off.
        if (app.mMap != null) {
            app.mMap.setMyLocationEnabled(enabled && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (btnMyLocation != null) {
                btnMyLocation.setImageResource(enabled ? R.drawable.btn_my_location_on : R.drawable.btn_my_location_off);
            }
        }
    }

    /**
     * A changed measure refreshes totals, the readout and the scale bar.
     */
    @Override
    public void onMeasureChanged() {
        updatePolygonMeasuresBox();
        updateCrosshair();
        if (mScaleBar != null) {
            mScaleBar.updateScale();
        }
    }

    @Override
    public void onShowScaleBar(boolean show) {
        if (show) {
            if (mScaleBar != null)
                mScaleBar.animate().alpha(1).setDuration(300);
        } else {
            if (mScaleBar != null)
                mScaleBar.animate().alpha(0).setDuration(300);
        }
    }

    @Override
    public void onMapTypeChanged() {
        // The listener is detached while checking, so this programmatic check does not set the map
        // type again.
        mMapTypeGroup.setOnCheckedChangeListener(null);
        int mapType = privatePrefs.getInt("map-type", Constants.MapType.TYPE_SATELLITE);
        // Satellite and hybrid both select the satellite segment; every other type selects the map
        // segment.
        if (mapType == Constants.MapType.TYPE_SATELLITE || mapType == Constants.MapType.TYPE_HYBRID) {
            mMapTypeGroup.check(R.id.btn_satellite);
        } else {
            mMapTypeGroup.check(R.id.btn_map);
        }
        updateMenuIcon();
        mMapTypeGroup.setOnCheckedChangeListener(this);
        updateToolbarButtonColors();
    }

    /**
     * 0 hides the badge, 1 to 11 pick a drawable, and any other value leaves the badge as it was.
     */
    public void onMapProviderChanged(int mapProvider) {
        if (mapProvider == 0) {
            ivMapProvider.setVisibility(View.GONE);
        } else {
            int drawableRes = -1;

            switch (mapProvider) {
                case 1:
                    drawableRes = R.drawable.ic_bing_maps;
                    break;
                case 2:
                    drawableRes = R.drawable.ic_mapbox;
                    break;
                case 3:
                    drawableRes = R.drawable.ic_here_yahoo_maps;
                    break;
                case 4:
                    drawableRes = R.drawable.ic_apple_maps;
                    break;
                case 5:
                    drawableRes = R.drawable.ic_openstreetmap_maps;
                    break;
                case 6:
                    drawableRes = R.drawable.ic_opencyclemap_maps;
                    break;
                case 7:
                    drawableRes = R.drawable.ic_mapquest_maps;
                    break;
                case 8:
                    drawableRes = R.drawable.ic_arcgis_maps;
                    break;
                case 9:
                    drawableRes = R.drawable.ic_yandex_maps;
                    break;
                case 10:
                    drawableRes = R.drawable.ic_worldstreetmap_maps;
                    break;
                case 11:
                    drawableRes = R.drawable.ic_usgs_maps;
                    break;
            }

            if (drawableRes != -1) {
                ivMapProvider.setImageResource(drawableRes);
                ivMapProvider.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Refreshes the color picker button and the settings colors after a color change.
     */
    @Override
    public void onColorsChanged() {
        if (mColorPicker != null) {
            mColorPicker.update();
        }
        if (mSettingsFragment != null) {
            mSettingsFragment.reloadColors();
        }
    }

    private void updateMenuIcon() {
    }

    /**
     * Shared by the drawer and other menus. Save and export refuse when there is nothing to save.
     */
    public boolean onMenuItemSelected(MenuItem menuItem, int itemId) {
        if (itemId == R.id.menu_polygons) {
            showGeometriesList();
        } else if (itemId == R.id.menu_lock_polygon) {
            showLockPolygonDialog(app.mCurrentPolygon);
        } else if (itemId == R.id.menu_focus_all) {
            app.focusOnCurrentPolygons();
        } else if (itemId == R.id.menu_snapshot) {
            takeSnapshot();
        } else if (itemId == R.id.menu_snapshot_gellery) {
            showSnapshotGallery();
        } else if (itemId == R.id.menu_clear_pins) {
            showClearPinsDialog();
        } else if (itemId == R.id.menu_load) {
            startLoadActivity();
        } else if (itemId == R.id.menu_save) {
            if (!app.hasPolygons() && !app.hasSpots()) {
                showErrorMessage(getString(R.string.nothing_to_save));
            } else {
                startSaveActivity();
            }
        } else if (itemId == R.id.menu_export) {
            export();
        } else if (itemId == R.id.menu_undo) {
            undo();
        } else if (itemId == R.id.menu_redo) {
            redo();
        } else if (itemId == R.id.menu_help) {
            startHelpActivity();
        } else if (itemId == R.id.menu_about) {
            showAbout();
        } else if (itemId == R.id.menu_stats) {
            showStats();
        } else if (itemId == R.id.menu_buy_next) {
            showBuyMeasureMapDialog();
        }
        return true;
    }

    /**
     * The skill level is the first threshold above the lifetime point count. With thresholds 100,
     * 500, 2000 and 320 points, the level is the second entry, prev 100 and next 500. Progress is
     * (320 − 100) / (500 − 100) × 1000 = 550 of 1000. Above 10,000 points the ring is hidden.
     */
    private void showStats() {
        long totalPolys = app.getTotalPolygonsCount();
        long totalPoints = app.getTotalPointsCount();
        String hexColor = "#" + Utils.getHexFromColor(app.themeColor);
        String text;
        // The resource escapes its placeholders as %%s; they are turned into %s and filled with
        // color, polygon count, color, point count.
        text = String.format(getString(R.string.stats_text).replaceAll("%%s", "%s"), hexColor, totalPolys + "", hexColor, totalPoints + "");
        Logger.i(TAG, "stats2= " + text);

        Resources res = getResources();
        String[] skills = res.getStringArray(R.array.skill_levels);
        int[] xpThresholds = res.getIntArray(R.array.skill_xp);
        int prevXP = 0, nextXP = 0;
        String level = "";
        for (int i = 0; i < xpThresholds.length; i++) {
            if (i > 0) {
                prevXP = xpThresholds[i - 1];
            }
            nextXP = xpThresholds[i];
            level = skills[i];
            if (nextXP > totalPoints) {
                break;
            }
        }
        if (statsDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View root = inflater.inflate(R.layout.stats_dialog, null);
            tvStats1 = (TextView) root.findViewById(R.id.stats_info);
            tvStats2 = (TextView) root.findViewById(R.id.skill_level);

            skillProgress = (AwesomeRadialProgress) root.findViewById(R.id.skill_level_progress);
            skillProgress.setShowValueAsPrimaryText(false);
            skillProgress.setMaxValue(1000);
            skillProgress.setDuration(1500);
            skillProgress.setSecondaryTextShown(false);

            statsDialog = new MaterialDialog.Builder(this).setTitle(R.string.stats).setCustomView(root)
                    .setCancelOnTouchOutside(true).setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            return true;
                        }
                    }).create();
        }
        if (totalPoints > 10000) {

            skillProgress.setVisibility(View.GONE);
        } else {
            skillProgress.setVisibility(View.VISIBLE);
            skillProgress.setPrimaryText(totalPoints + "/" + nextXP);
            skillProgress.setCurrentValue(0);
        }
        tvStats1.setText(Html.fromHtml(text));
        tvStats2.setText(level);
        statsDialog.show();

        // Set after show, starting from 0, so the ring animates up to the value.
        if (totalPoints <= 10000) {
            skillProgress.setProgress((int) (((float) totalPoints - (float) prevXP) / ((float) nextXP - (float) prevXP) * 1000.0));
        }

    }

    /**
     * Same browser screen as loading, told by the extra to save. Only the load result is handled
     * in onActivityResult.
     */
    private void startSaveActivity() {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.putExtra("/filebrowserisload", false);
        startActivityForResult(i, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_SAVE);
    }

    private void startLoadActivity() {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.putExtra("/filebrowserisload", true);
        startActivityForResult(i, Constants.ActivityCodes.REQUEST_CODE_FILEBROWSER_LOAD);
    }

    private void startHelpActivity() {
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    public LatLng getCrosshairPosition() {
        return getCrosshairCenter();
    }

    public void export() {
        if (!app.hasPolygons() && !app.hasSpots()) {
            showErrorMessage(getString(R.string.nothing_to_export));
        } else {
            ExportDialogFragment.newInstance().show(getSupportFragmentManager(), "export-dialog");
        }
    }

    public void undo() {
        doUndo();
    }

    public void redo() {
        doRedo();
    }

    /**
     * Needs a current polygon with at least one point, since the pincision rules measure from
     * existing points.
     */
    private void showPincisionDialog() {
        if (!app.hasPolygons() || app.mCurrentPolygon == null || app.mCurrentPolygon.getPointsCount() <= 0) {
            showErrorMessage(getString(R.string.pincision_invalid_op));
            return;
        }
        if (mPincisionDialog == null) {
            mPincisionDialog = new PincisionDialogFragment();
            mPincisionDialog.setRetainInstance(true);
        } else {
            mPincisionDialog.reset();
        }
        mPincisionDialog.show(getSupportFragmentManager(), PINCISION_FRAGMENT_TAG);
        etSearch.clearFocus();
    }

    /**
     * Yes empties the map, deletes every stored polygon, point and spot row, and deletes every
     * cached MBTiles file. With nothing on the map no dialog shows.
     */
    private void showClearPinsDialog() {
        if (app.hasPolygons() || app.hasSpots()) {
            new MaterialDialog.Builder(this)
                    .setTitle(getString(R.string.clear_map))
                    .setMessage(getString(R.string.clear_map_msg))
                    .setCancelOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            playSound(R.raw.zap);
                            clearMap();
                            clearTablesAndCache();
                            return true;
                        }
                    }).setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                @Override
                public boolean onClick(MaterialDialog dialog, int id) {
                    return true;
                }
            }).create().show();
        }
    }

    /**
     * Title field, plus lock and close switches that both default to on. Saving is disabled during
     * the three changes and enabled for one save. Locking checks containment, drops the current
     * polygon and refreshes the readout. Cancel puts back the previous operation when the dialog
     * came from a mode change.
     */
    private void showLockPolygonDialog(final AwesomePolygon pInfo) {
        if (pInfo != null) {
            final View v = getLayoutInflater().inflate(R.layout.dialog_polygon_lock, null);
            final EditText et = (EditText) v.findViewById(R.id.polygon_dialog_et);
            final Switch swLock = (Switch) v.findViewById(R.id.polygon_dialog_switch_lock);
            final Switch swClose = (Switch) v.findViewById(R.id.polygon_dialog_switch_close);
            if (pInfo.isTitleSet() && pInfo.title != null && !pInfo.title.equals("")) {
                et.setText(pInfo.title);
            }
            swLock.setChecked(true);
            swClose.setChecked(true);
            final MaterialDialog d = new MaterialDialog.Builder(this)
                    .setCancelOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.lock), new MaterialDialog.OnClickListener() {


                        @Override
                        public boolean onClick(MaterialDialog dialog, int which) {
                            boolean wasTitleSet = pInfo.isTitleSet();
                            String toTitle = et.getText().toString();
                            pInfo.disableSaveToDB();
                            // A blank title keeps the polygon's current title.
                            pInfo.title = toTitle.trim().equals("") ? pInfo.title : toTitle;
                            pInfo.setClosed(swClose.isChecked());
                            pInfo.setLocked(swLock.isChecked(), false);
                            pInfo.enableSaveToDB();
                            pInfo.saveToDB();
                            cancelPointSelection();

                            if (swLock.isChecked()) {
                                // check for insider polygon
                                checkIfPolygonContained(pInfo, wasTitleSet);
                                app.mCurrentPolygon = null;
                                updateCrosshair();
                            }
                            hideSoftKeyboard(et);
                            updatePolygonMeasuresBox();
                            clearPreview();
                            mMapFragment.drawingStarted = false;
                            if (mMapFragment.crosshairOp == Constants.CrosshairOp.OP_SPLIT_POLYGON) {
                                setCrosshairOperation(Constants.CrosshairOp.OP_ADD);
                            }

                            return true;
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int which) {
                            if (mMapFragment.isChangingMode) {
                                mMapFragment.isChangingMode = false;
                                setCrosshairOperation(mMapFragment.prevCrosshairOp, false);
                                mMapFragment.crosshairOp = mMapFragment.prevCrosshairOp;
                                updateSlideMeModeIcon();
                            }
                            hideSoftKeyboard(et);
                            return true;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mMapFragment.isChangingMode) {
                                mMapFragment.isChangingMode = false;
                                setCrosshairOperation(mMapFragment.prevCrosshairOp, false);
                                mMapFragment.crosshairOp = mMapFragment.prevCrosshairOp;
                                updateSlideMeModeIcon();
                            }
                            hideSoftKeyboard(et);
                        }
                    }).setCustomView(v).create();
            d.show();
            showSoftKeyboard(et);
        } else
            showErrorMessage(getString(R.string.no_current_polygon));
    }

    /**
     * Resets to add through the menu, so selections and previews are gone before App clears the
     * geometries.
     */
    private void clearMap() {
        setCrosshairOperation(Constants.CrosshairOp.OP_ADD, true);
        app.clearMap();
    }

    public void showMessage(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showSnackBar(int stringId) {
        showSnackBar(getString(stringId));
    }

    private void showSnackBar(CharSequence text) {
        showSnackBar(text, getString(R.string.dismiss), 5000,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    /**
     * Snackbars sit in the root view with a theme-colored background and a yellow action.
     */
    private void showSnackBar(CharSequence text, String actionText, int duration, View.OnClickListener onClickListener) {
        Snackbar snack = Snackbar.make(rlMainAbove, text, duration);
        snack.getView().setBackgroundColor(app.themeColor);
        snack.setAction(actionText, onClickListener).setActionTextColor(Color.YELLOW).show();
    }

    /**
     * Wraps the text in a red span and shows it through the snackbar.
     */
    public void showErrorMessage(CharSequence text) {
        showSnackBar(Html.fromHtml("<span style=\"color:red\">" + text + "</span>"));
    }

    /**
     * Finds the first other polygon that contains poly and asks whether poly should become its
     * hole. Holes and null are skipped. Yes turns poly into a hole, names it "Hole-" plus the
     * polygon count if it never had a title, and saves it. Returns true when a dialog was shown.
     */
    private boolean checkIfPolygonContained(final AwesomePolygon poly, final boolean wasTitleSet) {
        if (poly == null || poly.isHole) {
            return false;
        }
        synchronized (app.mLocker) {
            for (final AwesomePolygon polyParent : app.mGeometries.getPolygons()) {
                if (polyParent.equals(poly)) {
                    continue;
                }
                if (polyParent.contains(poly)) {
                    new MaterialDialog.Builder(this)
                            .setTitle(getString(R.string.insider))
                            .setMessage(getString(R.string.insider_msg))
                            .setCancelOnTouchOutside(true)
                            .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialog, int id) {
                                    poly.disableSaveToDB();
                                    poly.setIsHole(polyParent, true, false);
                                    if (!wasTitleSet) {
                                        poly.setLabelTitle("Hole-" + (app.mGeometries.getPolygonsCount()));
                                    }
                                    poly.enableSaveToDB();
                                    poly.saveToDB();
                                    updatePolygonMeasuresBox();
                                    return true;
                                }
                            }).setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            return true;
                        }
                    }).create().show();
                    return true;
                }
            }
        }
        return false;
    }

    private void showAbout() {
        if (aboutDialog == null) {
            aboutDialog = getAboutDialog();
        }
        if (!aboutDialog.isShowing()) {
            aboutDialog.show();
        }
    }

    /**
     * Rows open e-mail, the store page, what's new and the website. The version name comes from
     * package info.
     */
    protected MaterialDialog getAboutDialog() {
        View v = getLayoutInflater().inflate(R.layout.about, null);
        v.findViewById(R.id.about_contact_dev_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "developer@company.example", null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AskDev (" + getString(R.string.app_name) + ")");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_developer)));
            }
        });
        v.findViewById(R.id.about_feedback_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getString(R.string.email_support), null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback) + " (" + getString(R.string.app_name) + " - Android)");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback)));
            }
        });

        v.findViewById(R.id.about_rate_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToGooglePlay();
            }
        });

        v.findViewById(R.id.about_whats_new_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWhatsNewDialog().show();
            }
        });
        v.findViewById(R.id.about_website_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.website)));
                startActivity(i);
            }
        });
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) v.findViewById(R.id.about_version_name)).setText("v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new MaterialDialog.Builder(this)
                .setCancelOnTouchOutside(true)
                .setCustomView(v)
                .setNegativeButton(R.string.close, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int i) {
                        return true;
                    }
                }).create();
    }

    /**
     * Opens the store page of the given package id.
     */
    protected void goToGooglePlay() {
        Utils.goToMarket(this, "com.privotec.agromeasuremappro");
    }

    /**
     * When GPS is off, offers the location settings screen.
     */
    private void checkGpsEnabled() {
        if (!Utils.isGpsEnabled(this)) {
            new MaterialDialog.Builder(this)
                    .setTitle(getString(R.string.gps_disabled))
                    .setMessage(getString(R.string.msg_gps_off))
                    .setCancelOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            return true;
                        }
                    }).setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                @Override
                public boolean onClick(MaterialDialog dialog, int id) {
                    return true;
                }
            }).create().show();
        }
    }

    /**
     * Called by map.snapshot with the rendered image. Saving goes to a background task.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        new SnapshotSaver().execute(bitmap);
    }

    /**
     * Same coordinate rule as the search key, but zooms to 19 and keeps the search open. Place
     * text goes to the loader id the caller gives: 1 search, 2 suggestions, 3 details.
     */
    @Override
    public void queryPlaces(String query, int queryType) {
        if (patternLatLng.matcher(query).matches()) {
            try {
                final String[] coor = query.split(",");
                Logger.i(TAG, "here's the LatLng pattern");
                double lat = Double.parseDouble(coor[0]);
                double lon = Double.parseDouble(coor[1]);
                if (lat < 86 && lat > -86 && lon <= 180 && lon >= -180) {
                    app.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 19));
                    resetCrosshair();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (patternDms.matcher(query).matches()) {
            Logger.i(TAG, "here's the DMS pattern");
        } else {
            Logger.i(TAG, "here's the place pattern");
            Bundle data = new Bundle();
            data.putString("query", query);
            getSupportLoaderManager().restartLoader(queryType, data, this);
        }
    }

    /**
     * Starts loader 200, the sync of every polygon. Errors are ignored.
     */
    private void syncAll() {
        try {
            getSupportLoaderManager().restartLoader(200, null, this);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes all rows of the polygon, point and spot tables, and every file in the MBTiles cache
     * folder.
     */
    private void clearTablesAndCache() {

        getContentResolver().delete(AwesomeTables.Polygons.CONTENT_URI, null, null);
        getContentResolver().delete(AwesomeTables.Points.CONTENT_URI, null, null);
        getContentResolver().delete(AwesomeTables.Spots.CONTENT_URI, null, null);
        File mbTilesDir = Constants.Dirs.getMBTilesCacheDir(app);
        if (mbTilesDir != null && mbTilesDir.exists()) {
            File[] listFiles = mbTilesDir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File f : listFiles) {
                    f.delete();
                }
            }
        }
    }


    public interface OnCrosshairMoveFinishedListener {
        public void onMoveFinished();
    }

    /**
     * Ids: 1 place search, 2 suggestions (marked loading), 3 details, 200 sync all, 300 sync
     * current, 301 sync one polygon, 400 all stored polygons. Ids 1 to 3 need "query" in the
     * bundle and 301 needs "polygonId". Id 300 gives a null loader without a current polygon.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle query) {
        CursorLoader cLoader = null;
        Logger.i(TAG, "onCreateLoader - id=" + id);
        switch (id) {
            case 1:
                cLoader = new CursorLoader(app, PlaceProvider.SEARCH_URI, null,
                        null, new String[] {query.getString("query")}, null);
                break;
            case 2:
                mSearchFragment.setLoading(true);
                cLoader = new CursorLoader(app, PlaceProvider.SUGGESTION_URI, null,
                        null, new String[] {query.getString("query")}, null);
                break;
            case 3:
                cLoader = new CursorLoader(app, PlaceProvider.DETAILS_URI, null,
                        null, new String[] {query.getString("query")}, null);
                break;
            case 200:
                cLoader = new CursorLoader(app, AwesomeTables.Polygons.SYNC_ALL_URI, null, null, null, null);
                break;
            case 300:
                if(app.mCurrentPolygon != null) {
                    tvAutosave.setText(getString(R.string.saving) + "...");
                    cLoader = new CursorLoader(app, AwesomeTables.Polygons.SYNC_CURRENT_URI,
                            null, null, null, null);
                }
                break;
            case 301:
                cLoader = new CursorLoader(app, AwesomeTables.Polygons.getSyncUri(query.getInt("polygonId")),
                        null, null, null, null);
                break;
            case 400:
                cLoader = new CursorLoader(app, AwesomeTables.Polygons.CONTENT_URI, AwesomeTables.STAR,
                        null, null, null);
                break;
        }
        return cLoader;
    }

    /**
     * Searches show markers, suggestions fill the dropdown, syncs stamp the time, and stored
     * polygons go to CursorSessionLoader. The serial executor lets one session load finish before
     * the next starts.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        switch (loader.getId()) {
            case 1:
            case 3:
                showAndSaveLocations(c);
                break;
            case 2:
                mSearchFragment.setLoading(false);
                mSearchFragment.showSuggestions(c);
                break;
            case 300:
            case 301:
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                tvAutosave.setText(getString(R.string.autosaved) + " " +
                        sdf.format(Calendar.getInstance().getTime()));
                break;
            case 400:
                new CursorSessionLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, c);
                break;
        }
    }

    /**
     * Adds every MBTiles file in the cache folder as a layer and counts those App accepts.
     */
    private int loadMBTiles() {
        int count = 0;
        File dir = Constants.Dirs.getMBTilesCacheDir(app);
        if(dir.exists()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                if(Utils.isMBTiles(f.getName())) {
                    if(app.addMBTilesLayer(f) != null)
                        count ++;
                }
            }
        }
        return count;
    }

    /**
     * Loads spots from the database, adds them to the given list and creates them
     */
    private int loadAndCreateSpots(AwesomeGeometriesList geometries) {
        // Rows that fail to parse are skipped, and the cursor is closed in finally whatever
        // happens.
        int count = 0;
        Cursor c = null;
        try {
            c = getContentResolver().query(AwesomeTables.Spots.CONTENT_URI,
                    AwesomeTables.STAR, null, null, null);
            if(c != null && c.moveToFirst()) {
                do {
                    try {
                        Spot spot = DatabaseManager.getSpotFromCursor(app, c);
                        geometries.add(spot);
                        spot.create();
                        count ++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }while(c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }
        return count;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showAndSaveLocations(Cursor cursor) {
        if(cursor != null) {
            // The place provider returns an AwesomePlacesCursor for ids 1 and 3; Android hands it on
            // in a CursorWrapper, an in-process resolver as it is.
            AwesomePlacesCursor placesCursor = (AwesomePlacesCursor) (cursor instanceof CursorWrapper ? ((CursorWrapper) cursor).getWrappedCursor() : cursor);
            // Replaces earlier search markers with one per place, records each in analytics and
            // search history, then fits the camera to all of them.
            if(locationIcon == null)
                locationIcon = new TextIconGenerator(this);
            hideSearchView();
            if(mMapFragment.searchResults == null) {
                mMapFragment.searchResults = new ArrayList<Marker>();
            } else {
                for(Marker m : mMapFragment.searchResults) {
                    m.remove();
                }
                mMapFragment.searchResults.clear();
            }
            locationIcon.setStyle(5);
            locationIcon.setAlpha(privatePrefs.getInt("description-alpha", 200));
            locationIcon.setTextSize(privatePrefs.getInt("description-size", 15));
            ArrayList<LatLng> points = new ArrayList<>();
            for (Place place : placesCursor.getPlaces()) {

                Marker m;
                LatLng point = place.toLatLng();
                points.add(point);
                String search = place.getAddress();
                m = addLabelToPosition(search, point, locationIcon, false);
                mMapFragment.searchResults.add(m);
                app.addSearchToAnalytics(place);
                AwesomeTables.SearchHistory.addSearchHistory(getContentResolver(), search, point);
            }
            mSearchFragment.updateHistory();

            app.focusOnPoints(points, true);
            resetCrosshair();
        }
    }

    /**
     * Labels the marker with the raw "lat, lng" text.
     */
    @Override
    public void showLocation(LatLng point) {
        showLocation(point, point.latitude + ", " + point.longitude);
    }

    @Override
    public void showLocation(LatLng point, String search) {
        if(point != null) {
            Marker m;
            hideSearchView();
            if(locationIcon == null)
                locationIcon = new TextIconGenerator(this);
            if(mMapFragment.searchResults == null) {
                mMapFragment.searchResults = new ArrayList<Marker>();
            } else {
                for(Marker marker : mMapFragment.searchResults) {
                    marker.remove();
                }
                mMapFragment.searchResults.clear();
            }
            locationIcon.setStyle(5);
            locationIcon.setAlpha(privatePrefs.getInt("description-alpha", 200));
            locationIcon.setTextSize(privatePrefs.getInt("description-size", 15));
            m = addLabelToPosition(search, point, locationIcon, false);
            mMapFragment.searchResults.add(m);

            app.focusOnPoint(point, true);
            resetCrosshair();
            mSearchFragment.updateHistory();
        }
    }

    /**
     * Switches the toolbar to search. If the panel is not expanded, it shows history (child 0) for
     * blank text, or suggestions (child 1) with a fresh query for other text.
     */
    private void showSearchView() {
        AwesomeSlidingUpPanel.PanelState state = mSearchFragment.getPanelState();
        Logger.i(TAG, "showing search view " + state);
        if(vsToolbarControls.getDisplayedChild() != 1)
            vsToolbarControls.setDisplayedChild(1);
        if(state != null && state != AwesomeSlidingUpPanel.PanelState.EXPANDED) {
            String s = etSearch.getText().toString();
            if(s != null && s.trim().equals("")) {
                if(mSearchFragment.getDisplayedChild() != 0)
                    mSearchFragment.setDisplayedChild(0);
                ibClearSearch.setVisibility(View.GONE);
            } else if(s != null){
                ibClearSearch.setVisibility(View.VISIBLE);
                if(mSearchFragment.getDisplayedChild() != 1)
                    mSearchFragment.setDisplayedChild(1);
                queryPlaces(s, 2);
            }
            mSearchFragment.showSearch();
        }
    }

    /**
     * Hides the keyboard for both the search field and any other focus, returns the toolbar to
     * child 0 and collapses an expanded panel.
     */
    @Override
    public void hideSearchView() {
        Logger.i(TAG, "Hiding search dropdown  - " + vsToolbarControls.getDisplayedChild());
        hideSoftKeyboard(etSearch);
        etSearch.clearFocus();
        hideSoftKeyboard();
        AwesomeSlidingUpPanel.PanelState state = mSearchFragment.getPanelState();
        if(vsToolbarControls.getDisplayedChild() != 0)
            vsToolbarControls.setDisplayedChild(0);
        if(state != null && state == AwesomeSlidingUpPanel.PanelState.EXPANDED) {
            mSearchFragment.hideSearch();
        }
    }

    /**
     * Opens the dropdown on child 2, the list of the map's geometries, refreshed first.
     */
    private void showGeometriesList() {
        if(vsToolbarControls.getDisplayedChild() != 1)
            vsToolbarControls.setDisplayedChild(1);
        if(mSearchFragment.getDisplayedChild() != 2)
            mSearchFragment.setDisplayedChild(2);
        mSearchFragment.updateGeometries();
        mSearchFragment.showDropdown();
    }

    private void showSlideMeMenu() {
        if(!mMagicMenuPopup.isShown()) {
            playSound(R.raw.slide);
            mMagicMenuPopup.show(mSlideMeBtn);
        }
    }


    private void hideSlideMeMenu() {
        mMagicMenuPopup.hide();
    }

    /**
     * Uses the current focus, which may be null; then nothing happens.
     */
    @Override
    public void hideSoftKeyboard() {
        hideSoftKeyboard(this.getCurrentFocus());
    }

    public void hideSoftKeyboard(View v) {
        if(v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
        }
    }

    /**
     * Implicit request, so the system may choose not to show the keyboard.
     */
    private void showSoftKeyboard(View editText) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public EditText getSearchEditText() {
        return etSearch;
    }

    @Override
    public void showSearchSoftKeyboard() {
        showSoftKeyboard(etSearch);
    }

    /* From ActivityAppCommunicator */
    @Override
    public void onSavingChanges() {
    }

    /**
     * Called by App when saving finishes, possibly off the UI thread. The time uses the app's
     * locale as HH:mm.
     */
    @Override
    public void onChangesSaved() {
        if(tvAutosave != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", App.currentLocale);
                    tvAutosave.setText(getString(R.string.autosaved) + " " +
                            sdf.format(Calendar.getInstance().getTime()));
                }
            });
        }
    }

    @Override
    public void onPolygonRemoved(AwesomePolygon polygon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCrosshair();
                updatePolygonMeasuresBox();
            }
        });
    }

    @Override
    public void onMapCleared() {
        updateCrosshair();
        updatePolygonMeasuresBox();
    }

    /**
     * Removes and forgets all search result markers. Every edit path calls it before changing
     * geometry.
     */
    public void addUndoCheckpoint() {
        if(mMapFragment.searchResults != null && !mMapFragment.searchResults.isEmpty()) {
            for(Marker m : mMapFragment.searchResults) {
                m.remove();
            }
            mMapFragment.searchResults.clear();
        }
    }

    /**
     * Pops the last log and replays its statement, then pops one more log and pushes it for redo.
     * It refuses once 30 undos have run in a row.
     */
    private void doUndo() {
        UndoLog log;
        if(app.undoPointer < UNDO_COUNT) {
            log = AwesomeTables.UndoLogs.popLastLog(app);
            if(log != null) {
                app.undoLog = log;
                Logger.i(TAG, log.toString());

                handleUndoLog(log);
                UndoLog redoLog = AwesomeTables.UndoLogs.popLastLog(app);
                Logger.i(TAG, "redoLog - " + redoLog.toString());
                app.redoStack.push(redoLog);
                playSound(R.raw.zap);
                app.cluster();
                updatePolygonMeasuresBox();
                app.undoPointer ++;
            } else {
                showErrorMessage(getString(R.string.undo_empty));
            }
        } else {
            showErrorMessage(getString(R.string.undo_empty));
        }
    }

    /**
     * Needs at least one undo done, a non-empty redo stack and an earlier log. The popped log is
     * replayed, and the undo count drops by one.
     */
    public void doRedo() {
        UndoLog log;
        if(app.undoPointer > 0 && app.redoStack.size() > 0 && app.undoLog != null) {
            log = app.redoStack.pop();
            if(log != null) {
                app.undoLog = log;
                Logger.i(TAG, log.toString());
                handleUndoLog(log);
                playSound(R.raw.tick);
                app.cluster();
                updatePolygonMeasuresBox();
                app.undoPointer --;
            } else {
                showErrorMessage(getString(R.string.redo_empty));
            }
        } else {
            showErrorMessage(getString(R.string.redo_empty));
        }
    }

    /**
     * Runs the logged SQL, then makes the in-memory geometry match it. Saving is disabled while
     * rebuilding so nothing is written twice. Type 0 re-creates from the database; type 1 removes;
     * type 2 reloads, and a locked polygon whose point changed position is moved as a whole.
     */
    private void handleUndoLog(UndoLog log) {
        AwesomeTables.execSql(app, log.statement);
        AwesomePoint p;
        AwesomePolygon poly;
        AwesomeGeometry geometry;

        switch (log.statementType) {
            case 0:
                switch (log.geometryType) {
                    case 0:
                        geometry = AwesomePoint.getPointFromDB(app, log.geometryId);
                        if(geometry != null) {
                            geometry.disableSaveToDB();
                            geometry.create();

                            p = (AwesomePoint) geometry;
                            poly = p.parent;
                            if(poly != null) {
                                poly.disableSaveToDB();
                                Logger.i(TAG, "Adding point to index=" + p.index);
                                // A point whose stored index is at or past the point count is
                                // appended. Otherwise it goes back to its old position.
                                if(p.index >= poly.getPointsCount()) {
                                    poly.addPoint(p, true, false);
                                } else {
                                    poly.insertPoint(p, p.index, true);
                                }

                                poly.enableSaveToDB();
                            }
                            geometry.enableSaveToDB();
                        }
                        break;
                    case 2:
                        geometry = Spot.getSpotFromDB(app, log.geometryId);
                        if(geometry != null) {
                            geometry.disableSaveToDB();
                            geometry.create();
                            geometry.enableSaveToDB();
                            app.mGeometries.add(geometry);
                        }
                        break;
                    case 3:
                        geometry = AwesomePolygon.getPolygonFromDB(app, log.geometryId, -1);
                        if(geometry != null) {
                            app.mGeometries.add(geometry);
                        }
                        break;
                }
                break;
            case 1:
                if(log.geometryType == 0) {
                    try {
                        // For point logs, extras holds the id of the parent polygon.
                        poly = app.mGeometries.getPolygon(Integer.parseInt(log.extras));
                        if(poly != null) {
                            poly.disableSaveToDB();
                            p = poly.getPointById(log.geometryId);
                            if(p != null) {
                                p.disableSaveToDB();
                                poly.removePoint(p);
                                p.enableSaveToDB();
                            }
                            poly.enableSaveToDB();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    geometry = app.mGeometries.getGeometry(log.geometryId);
                    if(geometry != null)
                        app.removeGeometry(geometry);
                }
                break;
            case 2:
                Logger.i(TAG, "update statement...1");
                if(log.geometryType == 0) {
                    Logger.i(TAG, "update statement...2");
                    try {
                        poly = app.mGeometries.getPolygon(Integer.parseInt(log.extras));
                        if(poly != null) {
                            Logger.i(TAG, "update statement...3");
                            p = poly.getPointById(log.geometryId);
                            if(p != null) {
                                Logger.i(TAG, "update statement...4");
                                LatLng fromPos = p.getPosition();
                                p.loadFromDB();
                                LatLng toPos = p.getPosition();
                                Logger.i(TAG, "update statement - " + fromPos + "  :  "+ toPos);

                                if(poly.isLocked && (fromPos.latitude != toPos.latitude
                                        || fromPos.longitude != toPos.longitude)) {
                                    poly.move(p, fromPos, toPos, false);
                                    Logger.i(TAG, "update statement...5");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    geometry = app.mGeometries.getGeometry(log.geometryId);
                    if(geometry != null)
                        geometry.loadFromDB();
                }
                break;
        }
    }

    public void startMapOffliner() {
        LatLngBounds bounds = app.getPolygonsBounds();
        LatLng southWest = bounds.southwest;
        // This is the zoom at which the polygons' bounds fit within one tile. The tile holding the
        // south-west corner is where fetching starts.
        int zoom = SphericalUtil.getBoundsZoomLevel(bounds.northeast, southWest,
                AwesomeMixedTileProvider.TILE_WIDTH, AwesomeMixedTileProvider.TILE_HEIGHT);
        // Sends the start tile, zoom, map type, provider and maximum zoom to the fetch service,
        // with a receiver for progress.
        com.google.maps.android.geometry.Point start =
                SphericalUtil.toTileCoordinate(southWest.latitude, southWest.longitude, zoom);
        Logger.i(TAG, "start tile= " + start.x + ":" + start.y + ":" + zoom);
        Intent i = new Intent(app, TileFetcherIntentService.class);
        i.putExtra("mapType", app.mMapType);
        i.putExtra("mapProvider", app.mTileProvider.getMapProvider());
        i.putExtra("x", (int) start.x);
        i.putExtra("y", (int) start.y);
        i.putExtra("zoom", zoom);
        i.putExtra("maxZoom", app.mTileProvider.getMaxZoom());
        i.putExtra("receiver", new TileFetcherReceiver());
        app.startService(i);
    }

    protected void moveCrosshairTo(LatLng coor) {
        moveCrosshairTo(coor, 800);
    }

    protected void moveCrosshairTo(LatLng coor, int duration) {
        moveCrosshairTo(coor, duration, null);
    }

    protected void moveCrosshairTo(LatLng coor, int duration, OnCrosshairMoveFinishedListener listener) {
        Projection proj = app.mMap.getProjection();
        Point p = proj.toScreenLocation(coor);
        moveCrosshairTo(p.x, p.y, duration, listener);
    }

    protected void moveCrosshairTo(int x, int y) {
        moveCrosshairTo(x, y, 800, null);
    }

    protected void moveCrosshairTo(int x, int y, int duration) {
        moveCrosshairTo(x, y, duration, null);
    }

    protected void moveCrosshairTo(int x, int y, int duration,
                                   OnCrosshairMoveFinishedListener listener) {
        // The deltas are taken from the crosshair's left and top edges. moveCrosshairBy subtracts
        // half its size, so its centre lands on (x, y): with left 100, width 60 and x 300, the
        // translation is 170 and the centre is 300.
        moveCrosshairBy(x - rlCrosshair.getLeft(), y - rlCrosshair.getTop(), duration, listener);
    }


	/**
	 * Map fragment that sets up the map and its listeners
	 */
	public static class AwesomeMapFragment extends SupportMapFragment implements OnMapReadyCallback {

		/**
		 * Fields here are public editing state read and written directly by the activity. They
		 * live here because the fragment retains its instance across rotation while the activity
		 * is rebuilt.
		 */
		private BaseMainActivity mActivity;
		private SharedPreferences privatePrefs;
		private App app;
		private static final String TAG = "AwesomeMapFragment";

		/**
		 * Polygon, route or spot. It is stored in "crosshair-mode" when changed from the toolbar.
		 */
		public int crosshairMode;
		/* Drawing polygons */
		public AwesomePoint previewPin;
		/**
		 * Preview objects on the map, null when none is shown. clearPreview removes all of them.
		 */
		public Polygon previewPolygon;
		public Polyline previewPolyline;

		/* Selected geometries for actions */
		public AwesomeGeometry selectedGeometry;
		/**
		 * Insert, split and circle selections. The hint text follows which of them are set.
		 */
		public BasePoint selectedPoint1;
		public BasePoint selectedPoint2;

		/**
		 * Set once a session load has started, or when the activity was recreated, so
		 * loadLastSession runs once per fragment.
		 */
		public boolean isInitLoadSession;

		/**
		 * Markers of the latest search or link. They are cleared before each new search and by
		 * addUndoCheckpoint.
		 */
		public ArrayList<Marker> searchResults;
		/**
		 * On the first load with nothing found, the camera goes to the user's location; afterwards
		 * loads fit the polygons.
		 */
		private boolean isFirstLoad = true;
		/**
		 * Whether a tap on the crosshair runs the operation, from "crosshair-tap".
		 */
		public boolean isCrosshairPinTap;
		/**
		 * True while the lock dialog shown for an add/circle/rectangle switch is open, so its
		 * cancel restores prevCrosshairOp.
		 */
		public boolean isChangingMode;

		// Crosshair operations
		public int crosshairOp;

		/*
		 *  Track action mode
		 */
		public boolean isTrackModeStarted;
		/**
		 * -1 until the track dialog sets VISIBLE or GONE. Only VISIBLE shows the button.
		 */
		public int trackButtonVisibility = -1;

		/**
		 * True from the first point of a pen stroke until touch up.
		 */
		public boolean drawingStarted;
		/**
		 * Operation before the last menu change, put back when a mode-change lock dialog is
		 * cancelled.
		 */
		public int prevCrosshairOp;

		/**
		 * Plain add, or a rule that pins the last point to a fixed distance or a fixed heading
		 * from the point before it.
		 */
		public int pincisionMode = Constants.CrosshairOp.OP_ADD;
		/**
		 * Metres for fixed distance or degrees for fixed heading.
		 */
		public double pincisionFixedValue;


		// Flag if connection error is shown
		public boolean connectionErrorDialogShown = false;

			/**
			 * Metres between distance-based track points; 0 turns that trigger off.
			 */
			public double trackModeDistance = 0d;
			public int trackModeRoundTime;
			/**
			 * Seconds between timed track points; 0 turns that trigger off.
			 */
			public int trackModeTime = 0;
			/**
			 * One-shot request to centre on the first location fix. Session loaders set it when no
			 * fix exists yet.
			 */
			public boolean isFocusOnMyLocation;


		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			Logger.i(TAG, "onAttach");
			app = (App) activity.getApplication();
			mActivity = (BaseMainActivity) activity;
		}

		public static AwesomeMapFragment newInstance() {
			return new AwesomeMapFragment();
		}

		/**
		 * Reads the tap setting and asks for the map only when Play services are available.
		 * Otherwise onMapReady never runs.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			isFirstLoad = true;
			privatePrefs = getActivity().getSharedPreferences("prefs_settings",
					Context.MODE_PRIVATE);
			isCrosshairPinTap = privatePrefs.getBoolean("crosshair-tap",
					true);

			if (isGooglePlayServicesAvailable()) {
				getMapAsync(this);
			}

		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			Logger.i(TAG, "onViewCreated");
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Logger.i(TAG, "onActivityCreated");
			// Keeps this fragment, and with it all the editing state above, across activity
			// recreation.
			setRetainInstance(true);
		}

		/**
		 * On failure shows the platform's resolution dialog, or an error message when none exists.
		 */
		private boolean isGooglePlayServicesAvailable() {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability
					.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(
					getActivity().getApplicationContext());
			boolean result = false;
			if (resultCode == ConnectionResult.SUCCESS) {
				result = true;
				Logger.d(TAG, "Google Play services is available.");
			} else {
				Dialog dialog = apiAvailability.getErrorDialog(getActivity(),
						resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);
				if (dialog != null) {
					dialog.show();
				} else {
					mActivity.showErrorMessage(getString(R.string.gservices_not_available));
				}
			}
			return result;
		}

		/**
		 * Sets app.mMap before set-up and before the activity wires its map views, since both read
		 * it.
		 */
		@Override
		public void onMapReady(GoogleMap googleMap) {
			Logger.i(TAG, "onMapReady");
			app.mMap = googleMap;
			setupMap(googleMap);
			mActivity.initMapViews(googleMap, true);
		}

		private void setupMap(GoogleMap map) {

			if (map != null) {
				// The layer needs location permission: a link or file opened from another app
				// comes here without the intro, and the location client applies the layer once
				// permission is granted and it connects.
				map.setMyLocationEnabled(app.isUserLocationShown() && ContextCompat.checkSelfPermission(mActivity,
						android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

				// Set the map type
				app.mMapType = privatePrefs
						.getInt("map-type", Constants.MapType.TYPE_SATELLITE);

				// Provider 0 is the default. Any value but -1 turns off the base map tiles and
				// uses the mixed tile provider.
				int currentTileProvider = privatePrefs.getInt(
						"current-tile-provider", 0);
				mActivity.onMapProviderChanged(currentTileProvider);

				if (currentTileProvider != -1) {
					map.setMapType(GoogleMap.MAP_TYPE_NONE);
					// Show provider tiles
					app.mTileProvider = new AwesomeMixedTileProvider(
							mActivity, currentTileProvider);
				}

				boolean show3DBuildings = privatePrefs.getBoolean(
						"show-buildings", false);
				map.setBuildingsEnabled(show3DBuildings);

				UiSettings settings = map.getUiSettings();
				settings.setAllGesturesEnabled(true);
				settings.setZoomControlsEnabled(false);
				settings.setCompassEnabled(false);
				settings.setMapToolbarEnabled(false);
				settings.setMyLocationButtonEnabled(false);

				// A tap inside an offline MBTiles area offers to delete the first layer that
				// contains the point.
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {

						int selectedProvider = -1;

						for (int i = 0, size = app.mbTilesProviders.size(); i < size; i++) {
							MBTilesOfflineProvider p = app.mbTilesProviders
									.get(i);
							if (p.contains(point)) {
								selectedProvider = i;
								break;
							}
						}

						if (selectedProvider >= 0) {
							DeleteMBTilesDialogFragment dialog = DeleteMBTilesDialogFragment
									.newInstance(selectedProvider);
							dialog.show(mActivity.getSupportFragmentManager(),
									"delete-mbtiles-dialog");
						}

					}
				});

				// The activity receives camera changes, which drive the crosshair readout,
				// clustering, scale and compass.
				map.setOnCameraChangeListener(mActivity);
				// Polygons and polylines are mapped back to App polygons through its cache. Only
				// locked ones show info.
				map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
					@Override
					public void onPolygonClick(Polygon polygon) {
						Logger.i(TAG, "onPolygonClick");
						AwesomePolygon p = app.mPolygonsCache.get(polygon);

						if (p != null) {
							if (p.isLocked) {
								p.showInfoWindow();
							}
						}
					}
				});

				map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
					@Override
					public void onPolylineClick(Polyline polyline) {
						Logger.i(TAG, "onPolylineClick");

						AwesomePolygon p = app.mPolygonsCache.get(polyline);

						if (p != null) {
							if (p.isLocked) {
								p.showInfoWindow();
							}
						}
					}
				});

				// Map listeners for object manager

				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker)
					{
						return mActivity.handleMarkerClick(marker);
					}
				});

				// Drags go to the cluster manager. When a dragged label is dropped, its new
				// position is stored on its parent geometry.
				map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

					@Override
					public void onMarkerDragStart(Marker marker) {
						app.mClusterManager.onMarkerDragStart(marker);
					}

					@Override
					public void onMarkerDrag(Marker marker) {
						app.mClusterManager.onMarkerDrag(marker);
					}

					@Override
					public void onMarkerDragEnd(Marker marker) {
						app.mClusterManager.onMarkerDragEnd(marker);

						ClusterItem clusterItem = app.getMarkerWrapper(marker);
						if (clusterItem != null) {
							Label label = (Label) clusterItem;
							AwesomeGeometry parent = label.getParent();

							LatLng position = marker.getPosition();

							// Move the label of the dragged marker's parent geometry
							if (parent != null) {
								switch (parent.getType()) {
									case 2:
										Spot spot = (Spot) parent;
										spot.setNameLabelPosition(position.latitude, position.longitude);
										break;
									case 3:
										AwesomePolygon polygon = (AwesomePolygon) parent;
										polygon.setLabelTitlePosition(position);
										break;
									case 0:
										AwesomePoint point = (AwesomePoint) parent;
										point.setDescriptionLabelPosition(position.latitude, position.longitude);
										break;
								}
							}
						}
					}
				});


				// Honours a pending focus request once: the first fix moves the camera there at
				// zoom 18 and clears the request.
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					@Override
					public void onMyLocationChange(Location location) {
						GoogleMap map = app.mMap;
						if (isFocusOnMyLocation) {
							if (map.isMyLocationEnabled()) {
								if (location != null) {
									LatLng latLng = new LatLng(
											location.getLatitude(),
											location.getLongitude());
									map.animateCamera(CameraUpdateFactory
											.newLatLngZoom(latLng, 18));
								}

								isFocusOnMyLocation = false;
							}
						}
					}
				});

				Logger.i(TAG, "setUpMap - finished");

			}
		}
	}

	/**
	 * Background job keyed by its first parameter. Id 0 refreshes the measures box, whose view
	 * updates are posted to the UI thread.
	 */
	class Job extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (params[0]) {
				case 0:
					updatePolygonMeasuresBox();
					break;
			}
			return true;
		}

	}

	/**
	 * Progress results from the tile fetch service, delivered on the handler's thread. A result
	 * with a count and an open dialog updates it: 30 of 120 shows 25 percent, and 120 of 120 also
	 * refreshes the cache size in settings. Otherwise a new progress dialog opens at 0.
	 */
	private class TileFetcherReceiver extends ResultReceiver {
		public TileFetcherReceiver() {
			super(new Handler());
		}

		public TileFetcherReceiver(Handler handler) {
			super(handler);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// Put the progress here
			if (resultCode == TileFetcherIntentService.RESULT_PROGRESS) {

				int downloaded = resultData.getInt("downloaded", -1);
				int tilesToDownload = resultData.getInt("tilesToDownload");

				if (downloaded != -1 && mMapOfflinerDialog != null) {

					int progress = (int) (100f * downloaded / tilesToDownload);
					mMapOfflinerDialog.setProgress(progress,
							getString(R.string.downloading));
					if (downloaded == tilesToDownload) {
						mSettingsFragment.updateTileCacheSize();
					}

				} else {

					mMapOfflinerDialog = new MapOfflinerProgressDialogFragment();
					mMapOfflinerDialog.show(getSupportFragmentManager(),
							"map-offliner-progress");
					mMapOfflinerDialog.setProgress(0,
							getString(R.string.connecting));

				}

			}

		}
	}




	/**
	 * Animates the crosshair to the given position
	 * @param dx
	 * @param dy
	 */
	protected void moveCrosshairBy(int dx, int dy, int duration, final OnCrosshairMoveFinishedListener listener)
	{
		
		// Integer division: width 61 gives half 30. The translation centres the crosshair on the
		// target rather than putting its corner there.
		float xFloat = dx - rlCrosshair.getWidth() / 2;
		float yFloat = dy - rlCrosshair.getHeight() / 2;
		
		rlCrosshair.animate().translationX(xFloat)
				.translationY(yFloat).setDuration(duration)
				.setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Refreshes the readout at the new position before telling the listener
						// the move is done.
						updateCrosshairOnMove();
						if(listener != null){
							listener.onMoveFinished();
						}
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				}).start();
	}

	private void initInAppPurchase()
	{
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

		// Create the helper, passing it our context and the public key to verify signatures with
		Logger.d("MainActivity", "Creating IAB helper.");
		// The rest of set-up runs asynchronously. On success, unless disposed meanwhile, the
		// inventory query continues in mGotInventoryListener.
		mInAppHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mInAppHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Logger.d("MainActivity", "Starting setup.");
		mInAppHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.d("MainActivity", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mInAppHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Logger.d("MainActivity", "Setup successful. Querying inventory.");
				mInAppHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Unlocks extra maps when the inventory has the sku and its payload equals the stored one.
	 * With a user and a purchase, Parse is checked: a record stores its payload and re-checks,
	 * while no record accepts the purchase and records it.
	 */
	private void verifyAndSavePurchase(Inventory inventory)
	{
		// Do we have the premium upgrade?
		final Purchase extraMapsPurchase = inventory.getPurchase("agrommp_extra_maps");
		mExtraMapsPurchased = (extraMapsPurchase != null && verifyDeveloperPayload(extraMapsPurchase));
		Logger.d("MainActivity", "User " + (mExtraMapsPurchased ? "purchased Extra Maps" : "did NOT purchase Extra Maps"));

		saveData();

		if (app.mUsername != null && extraMapsPurchase != null) {
			// Verify that the purchase is valid. Otherwise invalidate it

			ParseQuery<ParseObject> q = ParseQuery.getQuery("Purchases");
			q.whereEqualTo("username", app.mUsername);
			q.whereEqualTo("sku", "agrommp_extra_maps");
			q.setLimit(1);
			q.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> list, com.parse.ParseException e) {
					if (list != null && list.size() > 0) {
						ParseObject obj = list.get(0);
						privatePrefs.edit().putString("developer-payload", obj.getString("developerPayload")).commit();

						mExtraMapsPurchased = verifyDeveloperPayload(extraMapsPurchase);
						Logger.d("MainActivity", "User " + (mExtraMapsPurchased ? "purchased Extra Maps" : "did NOT purchase Extra Maps"));

						saveData();
						if (mMapExtensionsPicker != null) {
							mMapExtensionsPicker.update();
						}

					} else if (e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
						// No stored record of this purchase yet: accept it and store it
						privatePrefs.edit().putString("developer-payload", extraMapsPurchase.getDeveloperPayload()).commit();

						mExtraMapsPurchased = true;
						savePurchase(extraMapsPurchase);

						saveData();
						if (mMapExtensionsPicker != null) {
							mMapExtensionsPicker.update();
						}
					}
				}
			});
		}

		if (mMapExtensionsPicker != null) {
			mMapExtensionsPicker.update();
		}
	}

	/**
	 * Records the purchase on Parse under the current user. saveEventually sends it once the
	 * network allows.
	 */
	private void savePurchase(Purchase p)
	{
		ParseObject obj = new ParseObject("Purchases");
		obj.put("username", app.mUsername);
		obj.put("sku", p.getSku());
		obj.put("developerPayload", p.getDeveloperPayload());
		obj.put("orderId", p.getOrderId());
		obj.saveEventually();
	}

	/**
	 * Compares the purchase's payload with the payload stored in "developer-payload".
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();
		String token = privatePrefs.getString("developer-payload", "");

		return payload.equals(token);
	}

	/**
	 * Makes a 36-character payload of digits and lowercase letters, stores it, and starts the flow
	 * with request 5000. The stored value is what verifyDeveloperPayload checks later. The first
	 * nextString result is only printed; the second becomes the payload.
	 */
	public void purchaseExtraMaps()
	{
		Logger.d("MainActivity", "Purchasing map extensions.");

		RandomString s = new RandomString(36);
		System.out.println("RandomString>>>>"+s.nextString());
		String payload = s.nextString();
		privatePrefs.edit().putString("developer-payload", payload).commit();
		mInAppHelper.launchPurchaseFlow(this, "agrommp_extra_maps", 5000, mPurchaseFinishedListener, payload);
	}



	/**
	 * Shows the message prefixed with "Error: " in a one-button dialog.
	 */
	void complain(String message)
	{
		alert("Error: " + message);
	}

	void alert(String message)
	{
		MaterialDialog.Builder bld = new MaterialDialog.Builder(this);
		bld.setMessage( message);
		bld.setPositiveButton("OK", null);
		bld.create().show();
	}

	/**
	 * Stores the unlock flag and reloads the picker's items when the picker exists.
	 */
	void saveData()
	{
		privatePrefs.edit().putBoolean("extra-maps-purchased",
				mExtraMapsPurchased).commit();
		if (mMapExtensionsPicker != null) {
			mMapExtensionsPicker.loadItems();
		}
	}

    /**
     * Offer shown from the stats menu item. Subclasses decide what it contains.
     */
    protected abstract void showBuyMeasureMapDialog();

	/**
	 * 130 random bits written in base 32, at most 26 characters, since 130 bits give 26 five-bit
	 * digits.
	 */
	public final class SessionIdentifierGenerator {
        private SecureRandom random = new SecureRandom();

        public String nextSessionId() {
            return new BigInteger(130, random).toString(32);
        }
    }

	/**
	 * Fills a reused buffer of the given length with characters from symbols, picked with
	 * SecureRandom. A length below 1 is rejected. Each call returns a new String copy.
	 */
	public class RandomString {

		private final Random random = new SecureRandom();

		private final char[] buf;

		public RandomString(int length) {
			if (length < 1)
				throw new IllegalArgumentException("length < 1: " + length);
			buf = new char[length];
		}

		public String nextString() {
			for (int idx = 0; idx < buf.length; ++idx)
				buf[idx] = symbols[random.nextInt(symbols.length)];
			return new String(buf);
		}
	}




    /**
     * Renders App's cluster items with their own marker options. A cluster shows only when a
     * member is visible and pins are on.
     */
    private class AwesomeClusterRenderer extends DefaultClusterRenderer<ClusterItem>
    {
        TextIconGenerator iconGenerator;

        public AwesomeClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager)
        {
            super(context, map, clusterManager);
            iconGenerator = new TextIconGenerator(context);
            iconGenerator.setStyle(6);
            iconGenerator.setAlpha(privatePrefs.getInt("description-alpha", 200));
            iconGenerator.setTextSize(privatePrefs.getInt("description-size", 15));
        }

        /**
         * The item's icon is made on first use, then its marker options are copied field by field.
         */
        @Override
        protected MarkerOptions onCreateMarkerOptions(ClusterItem item)
        {
            MarkerOptions markerOptions = new MarkerOptions();
            if (item != null)
            {
                if (item.getIcon() == null)
                {
                    item.makeIcon();
                }
                MarkerOptions options = item.getOptions();
                Logger.i(TAG, "onCreateMarkerOptions - " + options.getIcon() + "  " + options.getTitle());
                markerOptions.icon(options.getIcon()).visible(options.isVisible()).position(options.getPosition()).title(options.getTitle()).alpha(options.getAlpha()).snippet(options.getSnippet()).draggable(options.isDraggable());
            }
            return markerOptions;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions)
        {
            // Two points at the same position show as one purple pin instead of a cluster icon.
            if (cluster.getSize() == 2)
            {
                ArrayList<ClusterItem> items = new ArrayList<>(cluster.getItems());
                ClusterItem item1 = items.get(0);
                ClusterItem item2 = items.get(1);
                if (item1.getType() == 0 && item2.getType() == 0 && Utils.comparePoints(item1.getPosition(), item2.getPosition()))
                {
                    markerOptions.icon(BitmapHolder.getBitmap(BitmapHolder.KEY_PIN_PURPLE)).visible(item2.isVisible());
                    return;
                }
            }
            boolean visible = false;
            for (ClusterItem item : cluster.getItems())
            {
                if (item.isVisible())
                {
                    visible = true;
                    break;
                }
            }
            markerOptions.icon(BitmapHolder.getBitmap(BitmapHolder.KEY_CLUSTER)).visible(visible && privatePrefs.getBoolean("show-pins", true));
        }

        @Override
        protected void onClusterItemRendered(ClusterItem clusterItem, Marker marker)
        {
            // Hands the new marker back to its item, so the item can update or remove it later.
            clusterItem.onMarkerCreated(marker);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ClusterItem> cluster)
        {
            return cluster.getSize() > 3; //only cluster if more than 3 items in one cluster
        }
    }

    //region ASYNC

    class CursorSessionLoader extends AsyncTask<Cursor, Integer, Integer>
    {
        private ProgressDialogFragment progressDialog;
        private String currentName;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Cursor... params)
        {
            // Holding app.mLocker, with clustering paused, replaces the geometries with polygons
            // from the cursor. The last unlocked one becomes current, and rows that fail to parse
            // are skipped. Holes are refreshed after all polygons exist, then MBTiles layers and
            // spots add to the total.
            int total = 0;
            Cursor cursor = params[0];
            int maxPoints = -1;
            int polygonCount = -1;
            synchronized (app.mLocker)
            {
                app.canCluster = false;
                if (app.mGeometries == null)
                {
                    app.mGeometries = new AwesomeGeometriesList();
                }
                else
                {
                    app.mGeometries.clear();
                }

                Logger.i(TAG, "loading cursor...");

                try
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        Logger.i(TAG, "found " + cursor.getCount() + " polygons");
                        while (true)
                        {
                            try
                            {
                                AwesomePolygon p = DatabaseManager.getPolygonFromCursor(app, cursor, maxPoints);
                                app.mGeometries.add(p);

                                if (!p.isLocked)
                                {
                                    app.mCurrentPolygon = p;
                                }
                                currentName = p.getName();
                                total++;
                                publishProgress((int) ((total / 100f) * 100));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // A polygonCount of -1 means no limit, so the loop stops only at the
                            // end of the cursor.
                            if (!cursor.moveToNext() || (polygonCount != -1 && total >= polygonCount)) break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }

                    for (AwesomePolygon polygon : app.mGeometries.getPolygons())
                    {
                        polygon.refreshHoles();
                    }
                }

                total += loadMBTiles();
                total += loadAndCreateSpots(app.mGeometries);
            }
            return total;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        /**
         * Turns clustering back on and reclusters. On the first load with nothing loaded and the
         * location layer on, the camera goes to the user, or waits for the first fix; otherwise it
         * fits the polygons. Undo history is cleared after the load.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            app.canCluster = true;

            app.cluster();
            if (mMapFragment.isFirstLoad && result == 0 && app.mMap != null && app.mMap.isMyLocationEnabled())
            {
                Location l = app.getMyLocation();
                if (l != null)
                {
                    app.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
                }
                else
                {
                    mMapFragment.isFocusOnMyLocation = true;
                }
                mMapFragment.isFirstLoad = false;
            }
            else
            {
                app.focusOnCurrentPolygons();
            }

            showSnackBar(result + " " + getString(R.string.geometries_loaded));

            updatePolygonMeasuresBox();
            updateCrosshair();
            app.clearUndo();
        }
    }

    class SessionLoader extends AsyncTask<AwesomeFile, Integer, Integer>
    {
        private final static String TAG = "SessionLoader";

        /**
         * Existing geometries and stored tables are cleared before the files replace them.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Logger.d(TAG, "onPreExecute");

            showSnackBar(getString(R.string.loading_files));

            if (app.hasGeometries())
            {
                clearMap();
                clearTablesAndCache();
            }
        }

        /**
         * MBTiles files are copied to the cache as "tileprovider-N.mbtiles", N being the current
         * layer count, so with two layers the next is tileprovider-2; other files are parsed as
         * geometry XML. n counts accepted layers plus every polygon; spots from files are added
         * but not counted.
         */
        @Override
        protected Integer doInBackground(AwesomeFile... files)
        {
            int n = 0;
            if (files != null)
            {
                synchronized (app.mLocker)
                {
                    app.canCluster = false;
                    app.mGeometries = new AwesomeGeometriesList();

                    File mbtilesDir = Constants.Dirs.getMBTilesCacheDir(BaseMainActivity.this);
                    if (!mbtilesDir.exists())
                    {
                        mbtilesDir.mkdirs();
                    }

                    for (AwesomeFile f : files)
                    {
                        try
                        {
                            Logger.d(TAG, "doInBackground - loading file '" + f.getName() + "'");

                            if (f.isMBTiles())
                            {
                                // copy to separate folder to save!
                                File mbtilesFile = new File(mbtilesDir, "tileprovider-" + app.mbTilesProviders.size() + ".mbtiles");

                                Utils.copyFile(f.getInputStream(), mbtilesFile);

                                // Only tile layers that addMBTilesLayer accepts are counted. A
                                // null result leaves n unchanged, and the copy is removed.
                                if (app.addMBTilesLayer(mbtilesFile) != null) n++;
                            }
                            else
                            {
                                ArrayList<AwesomeGeometry> toAdd = AwesomeXmlManager.loadFile(app, BaseMainActivity.this, f, -1, -1, true);
                                if (toAdd != null)
                                {
                                    app.mGeometries.addAll(toAdd);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                        }
                    }

                    if (app.mGeometries != null)
                    {
                        synchronized (app.mLocker)
                        {
                            ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                            for (AwesomePolygon pi : polys)
                            {
                                pi.refreshHoles();

                                if (!pi.isLocked)
                                {
                                    app.mCurrentPolygon = pi;
                                }
                                n++;
                            }
                        }
                    }
                    // Clustering must run on the UI thread, so it is posted there after the lock
                    // is released.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            app.canCluster = true;
                            app.cluster();
                        }
                    });
                }
            }
            return n;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            if (app.mMap != null && mMapFragment.isFirstLoad && (result == 0) && app.mMap.isMyLocationEnabled())
            {
                Location l = app.getMyLocation();
                if (l != null)
                {
                    app.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
                }
                else
                {
                    mMapFragment.isFocusOnMyLocation = true;
                }
                mMapFragment.isFirstLoad = false;
            }
            else
            {
                app.focusOnCurrentPolygons();
            }
            app.clearUndo();

            showSnackBar(String.valueOf(result) + " " + getString(R.string.geometries_loaded));

            updatePolygonMeasuresBox();
            updateCrosshair();

            Logger.i(TAG, "Seesion loaded success weeeee");
        }
    }

    class SnapshotSaver extends AsyncTask<Bitmap, Integer, Boolean>
    {

        private String filePath;
        private float mBearing;

        public SnapshotSaver()
        {

        }

        /**
         * The bearing is read on the UI thread before the background work, because the map may
         * only be queried there.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            CameraPosition cameraPosition = app.mMap.getCameraPosition();
            mBearing = cameraPosition.bearing;
        }

        /**
         * When "show-compass-in-pics" is on, draws the compass turned by the bearing in the
         * top-right corner: with a 1080 px image and a 96 px compass it sits at x 984. The result
         * is written as PNG to "snapshot" plus the current time in ms.
         */
        @Override
        protected Boolean doInBackground(Bitmap... params)
        {
            Bitmap snapshot = params[0];
            if (snapshot != null)
            {
                try
                {
                    Bitmap bitmap;
                    if (privatePrefs.getBoolean("show-compass-in-pics", true))
                    {
                        int swidth = snapshot.getWidth();
                        bitmap = Bitmap.createBitmap(swidth, snapshot.getHeight(), snapshot.getConfig());
                        Bitmap compass = BitmapFactory.decodeResource(getResources(), R.drawable.ic_compass);
                        Matrix matrix = new Matrix();

                        matrix.setRotate(mBearing, compass.getWidth() / 2, compass.getHeight() / 2);
                        matrix.postTranslate(swidth - compass.getWidth(), 0);

                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(snapshot, new Matrix(), null);
                        canvas.drawBitmap(compass, matrix, null);
                    }
                    else
                    {
                        bitmap = snapshot;
                    }

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                    File dir = new File(Constants.Dirs.getSnapshotDir(app.appNameEng));
                    if (!dir.exists()) dir.mkdirs();

                    File f = new File(dir, "snapshot" + Calendar.getInstance().getTime().getTime() + ".png");

                    filePath = f.getAbsolutePath();

                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(bytes.toByteArray());
                    } finally {
                        fo.close();
                    }
                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return false;
        }

        /**
         * The saved path is shown in bold in the snackbar; failures show an error.
         */
        @Override
        protected void onPostExecute(Boolean saved)
        {
            super.onPostExecute(saved);
            if (saved)
            {
                showSnackBar(Html.fromHtml(getString(R.string.snapshot_saved) + " - <b> " + filePath + "</b>"));
            }
            else
            {

                showErrorMessage(getString(R.string.snapshot_error));
            }
        }
    }

    //endregion

    //region RECEIVER
    class Receiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches the eight registered actions. SHOW_DIALOG adds a negative button only
            // when its text is given, and CHECK_POLYGON_CONTAINED needs an id of 0 or more.
            // CHANGE_CROSSHAIR_MODE passes its value to setCrosshairOperation, where -2 matches no
            // case.
            String action = intent.getAction();
            // The -2 default means an intent without /appId never matches APP_ID_AGRO_MMP.
            if ("com.privotec.measuremap.action.PARSE_PUSH_RECEIVED".equals(action) && intent.getIntExtra("/appId", -2) == App.APP_ID_AGRO_MMP)
            {
                readParsePush(privatePrefs.getString("parse-json", null), true);
            }
            else if ("com.privotec.agromeasuremappro.action.SHOW_DIALOG".equals(action))
            {
                MaterialDialog.Builder builder =
                        new MaterialDialog.Builder(BaseMainActivity.this)
                        .setTitle(intent.getStringExtra("title"))
                        .setMessage(intent.getStringExtra("message"))
                        .setPositiveButton(intent.getStringExtra("dialogPositiveText"), new MaterialDialog.OnClickListener()
                        {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id)
                            {
                                return true;
                            }
                        });
                String negative = intent.getStringExtra("dialogNegativeText");
                if (negative != null)
                {
                    builder.setNegativeButton(negative, new MaterialDialog.OnClickListener()
                    {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id)
                        {
                            return true;
                        }
                    });
                }
                builder.create().show();
            }
            else if ("com.privotec.agromeasuremappro.action.CHECK_POLYGON_CONTAINED".equals(action))
            {
                int pid = intent.getIntExtra("/polygonId", -1);
                if (pid >= 0)
                {
                    AwesomePolygon poly = app.getPolygonById(pid);
                    checkIfPolygonContained(poly, true);
                }
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.ON_POLYGONS_CHANGED"))
            {
                // nothing to do
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.POLYGON_MEASURES_CHANGED"))
            {
                updatePolygonMeasuresBox();
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.OPEN_LEFT_MENU"))
            {
                boolean open = (intent.getBooleanExtra("/openMenu", false));
                if (open)
                    mDrawerLayout.openDrawer(GravityCompat.START);
                else
                    mDrawerLayout.closeDrawers();
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.CHANGE_CROSSHAIR_MODE"))
            {
                int mode = intent.getIntExtra("/crosshairMode", -2);
                setCrosshairOperation(mode);
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.PLAY_SOUND"))
            {
                // The sound id goes straight to playSound; with no extra, -2 fails inside and is
                // only printed.
                int sound = intent.getIntExtra("/soundType", -2);
                playSound(sound);
            }
        }
    }
    //endregion
}
