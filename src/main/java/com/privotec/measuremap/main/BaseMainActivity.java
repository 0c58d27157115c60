package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.crosshair.CrosshairOperationDrawable;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeRadialProgress;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.AwesomeSpenView;
import com.privotec.measuremap.custom.AwesomeTrackBtn;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.fragments.ColorPickerPopupWindow;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.fragments.MapOfflinerProgressDialogFragment;
import com.privotec.measuremap.fragments.PincistionDialogFragment;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.fragments.TrackModeDialogFragment;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.inapppurchase.IabResult;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.inapppurchase.Purchase;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.TextIconGenerator;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.plattysoft.leonids.ParticleSystem;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeCardView;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.SystemBarTintManager;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import java.util.List;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements
		ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener,
		ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
		LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator,
		AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener,
        DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

	protected App app;

	private static final String TAG = "MainActivity";
	protected boolean isFirstInstall;

	MaterialDialog statsDialog;
	TextView tvStats1, tvStats2;
	AwesomeRadialProgress skillProgress;

	@Bind(R.id.toolbar_bottom)
	AwesomeSlidingPanelLayout mToolbarBottom;

	@Bind(R.id.toolbar_showhide_sv)
	ScrollView svToolbarShowHide;

	@Bind(R.id.autosave_tv)
	TextView tvAutosave;

	@Bind(R.id.info_top_rl)
	AwesomeCardView cvInfoTop;
	@Bind(R.id.toolbar_top_rl)
	AwesomeCardView cvToolbarTop;

	@Bind(R.id.info_top_perimeter_tv)
	TextView infoTopPerimeter;
	@Bind(R.id.info_top_area_tv)
	TextView infoTopArea;

	@Bind(R.id.slideme_rl)
	AwesomeMagicButton mSlideMeBtn;

	@Bind(R.id.crosshair_rl)
	CrosshairRelativeLayout rlCrosshair;
	@Bind(R.id.crosshair_distance)
	TextView crosshairTitle;
	@Bind(R.id.crosshair_angle)
	TextView crosshairSubtitle;

	@Bind(R.id.map_provider_iv)
	ImageView ivMapProvider;
	@Bind(R.id.compass_iv)
	ImageView ivCompass;
	@Bind(R.id.main_help_tv)
	TextView tvHelp;
	@Bind(R.id.scale_bar)
	AwesomeScaleBar mScaleBar;

	@Bind(R.id.map_relative_layout)
	public MapWrapperLayout mapWrapperLayout;

	@Bind(R.id.track_mode_btn)
	AwesomeTrackBtn btnTrackMode;

	@Bind(R.id.main_above_rl)
	RelativeLayout rlMainAbove;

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
	ToolbarImageButton ibExpandToolbar;

	@Bind(R.id.menu_my_location)
	ToolbarImageButton btnMyLocation;

	@Bind(R.id.menu_help)
	ToolbarImageButton ibHelp;

	@Bind(R.id.menu_crosshair_mode)
	protected ToolbarImageButton btnCrosshairMode;

	@Bind(R.id.menu_search)
	ToolbarImageButton btnSearch;

	@Bind(R.id.menu_lock_polygon)
	ToolbarImageButton btnLockPolygon;

	@Bind(R.id.menu_polygons)
	ToolbarImageButton btnGeomentries;

	@Bind(R.id.toolbar_bottom_map_extensions)
	ToolbarImageButton btnMapExtensions;

	@Bind(R.id.main_map_type_srg)
	AwesomeSegmentedGroup mMapTypeGroup;

	@Bind(R.id.toolbar_top_vs)
	ViewSwitcher vsToolbarControls;
	@Bind(R.id.toolbar_et_search)
	RobotoEditText etSearch;
	@Bind(R.id.search_voice_btn)
	ImageButton btnVoiceSearch;
	@Bind(R.id.search_clear_ib)
	ImageButton ibClearSearch;

	@Bind(R.id.settings_ib)
	ToolbarImageButton ibSettings;

	@Bind(R.id.toolbar_bottom_showhide_ib)
	ToolbarImageButton ibShowHide;

	@Bind(R.id.nav_view)
	NavigationView mNavigationView;

	@Bind(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;

	ImageView mMenuHeaderBackground;
	TextView mMenuHeaderText;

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

	@Bind(R.id.main_color_picker)
	ColorPickerButtonView mColorPicker;

    private Bundle mSavedInstanceState;

	protected SharedPreferences privatePrefs;
	private IabHelper mInAppHelper;

	private boolean mExtraMapsPurchased;

	private static final String KEY_LAST_POSITION = "last-camera-position";
	private static final String KEY_SEARCH_PANEL_VISIBLE = "search-panel-visible";
	private static final String KEY_SLIDEME_MENU_TRANS = "slideme-menu-translation";
	private static final String KEY_TOOLBAR_SHOWHIDE_TRANS = "showhide-translation";

	private static final String PINCISION_FRAGMENT_TAG = "pincision-frag";
	static final int JOB_UPDATE_TOTAL_MEASURE_BOX = 0;

	private static final int CROSSCROLL_OFFSET = 1;

	int previousZoom;

	private boolean mPreviewEnabled;

	private boolean needPlaceUpdate = true;

	private boolean isSlideMeTap;
	private boolean isOpenFile;

	private boolean showMyLocationOffMsg = true;

    private AwesomeMapFragment mMapFragment;

	SearchDropdownFragment mSearchFragment;
	private SettingsFragment mSettingsFragment;

	private AwesomeSpenView mSpenView;

	private boolean wasScrolling;

	GroundOverlay backgroundOverlay;

    private ParticleSystem mParticleSystem;

	private Dialog aboutDialog;

	private TrackModeDialogFragment mTrackModeDialog;

	private PincistionDialogFragment mPincisionDialog;

	private MaterialDialog mFinishDialog;

	private CrosshairOperationDrawable mCrosshairOpDrawable;

	private TextIconGenerator locationIcon;

	private SystemBarTintManager tintManager;

	private static final int RC_PURCHASE_EXTRA_MAPS = 5000;

	private MapExtensionsPicker mMapExtensionsPicker;
	private static final int REQUEST_CODE_VOICE_SEARCH = 400;

	private MaterialDialog connectionLostDialog;

	private static final char[] symbols = new char[36];

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private static final int UNDO_COUNT = 30;

	private static final Pattern patternLatLng = Pattern
			.compile("^(\\-?\\d+(\\.\\d+)?)\\s*,\\s*(\\-?\\d+(\\.\\d+)?)$");

	private static final Pattern patternDms = Pattern
			.compile("^(\\-?\\d+(\\.\\d+)?)º(\\-?\\d+(\\.\\d+)?)'(\\-?\\d+(\\.\\d+)?)\"\\s*,\\s*(\\-?\\d+(\\.\\d+)º(\\-?\\d+(\\.\\d+)?)'(\\-?\\d+(\\.\\d+)?)\"?)$");

	private boolean isDestroyed = false;

	private boolean mHasVoiceSearch;

	private void showConnectionLostDialog() {
		if (!mMapFragment.connectionErrorDialogShown) {
			mMapFragment.connectionErrorDialogShown = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!isReallyDestroyed()) {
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

	private boolean hadConnection = true;
	private boolean canCheckConnection = true;
	private boolean stopConnectioChecker = false;
	// polls the connection state once a minute until stopped
	private Thread mConnectionRunnable = new Thread() {
		public void run() {
			connectionThreadRunning = true;
			try {
				while (!stopConnectioChecker) {

					if (canCheckConnection) {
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
								stopConnectioChecker = true;
							}
							hadConnection = true;
						} else {
							if (hadConnection) {
								hadConnection = false;
								// check for this transition from online to
								// offline
								showConnectionLostDialog();
							}
						}
						Logger.i(TAG, "has internet connection " + hadConnection);
					}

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
	public Tutorials mTutorials;
	private boolean connectionThreadRunning = false;
	float transShowHide = -1;
	float transSlideMe = -1;
	private MapOfflinerProgressDialogFragment mMapOfflinerDialog;
	ColorPickerPopupWindow mColorPickerPopup;
	MagicMenuPopupWindow mMagicMenuPopup;

	private boolean mSpenDetached = false;
	private boolean handleHelpSwitch = true;
	Handler mTrackModeHandler = new Handler();  
	Runnable trackModeRunnable = new Runnable() { 
		@Override
		public void run() { 

			if (app.isUserLocationShown()) {

				if (mMapFragment.trackModeTime > 0) {
					float maxTime = mMapFragment.trackModeTime;
					float currentTime = mMapFragment.trackModeRoundTime;

					if (mMapFragment.trackModeRoundTime >= mMapFragment.trackModeTime) {
						Location l = app.mMyFusedLocation.getLastLocation();
						if (l != null) {
							addPolygonPoint(new LatLng(l.getLatitude(), l
									.getLongitude()));
						}
						mMapFragment.trackModeRoundTime = 0;
					} else {
						mMapFragment.trackModeRoundTime++;
					}

					int progress = (int) ((currentTime / maxTime) * 100.0);
					Logger.i(TAG, "here's the time progress: " + progress);
					btnTrackMode.setAnimatedProgress(progress);

					showMyLocationOffMsg = true;
					mTrackModeHandler.postDelayed(trackModeRunnable, 1000);
				}
			} else {
				if (showMyLocationOffMsg) {
					showErrorMessage(getString(R.string.my_location_off));
				}
				showMyLocationOffMsg = false;
			}
		}
	};

	private int currentSoundId = -1;
	private int currentSpotIcon = 0;

	private MediaPlayer mMediaPlayer;

	private Receiver receiver;

	private IntentFilter intentFilter;

        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				final Inventory inventory) {
			Logger.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mInAppHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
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

			Logger.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mInAppHelper == null)
				return;

			if (result.isFailure()) {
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
		int indx;
		for (indx = 0; indx < 10; ++indx)
			symbols[indx] = (char) ('0' + indx);
		for (indx = 10; indx < 36; ++indx)
			symbols[indx] = (char) ('a' + indx - 10);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setupTransitions();
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        init(savedInstanceState);
    }

}
