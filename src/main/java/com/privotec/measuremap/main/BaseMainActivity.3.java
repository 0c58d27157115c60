package com.privotec.measuremap.main;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import butterknife.ButterKnife;
import com.privotec.measuremap.R;
import com.privotec.measuremap.crosshair.CrosshairOperationDrawable;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeTrackBtn;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.FloatingActionButton;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.plattysoft.leonids.ParticleSystem;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeCardView;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.SystemBarTintManager;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base screen for the map. It binds the main layout and wires every toolbar, crosshair, search and
 * floating button to this activity or to inline listeners.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener,
        ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback, LoaderManager.LoaderCallbacks<Cursor>,
        ActivitySearchDropdownCommunicator, AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    // "lat, lng" decimal coordinates
    private static final Pattern patternLatLng = Pattern.compile("^(\\-?\\d+(\\.\\d+)?)\\s*,\\s*(\\-?\\d+(\\.\\d+)?)$");

    public Tutorials mTutorials;
    MagicMenuPopupWindow mMagicMenuPopup;

    @Bind(R.id.nav_view)
    NavigationView mNavigationView;

    ImageView mMenuHeaderBackground;
    TextView mMenuHeaderText;
    @Bind(R.id.toolbar_bottom)
    AwesomeSlidingPanelLayout mToolbarBottom;

    ToolbarImageButton ibExpandToolbar;
    @Bind(R.id.toolbar_bottom_map_extensions)
    ToolbarImageButton btnMapExtensions;

    @Bind(R.id.menu_my_location)
    ToolbarImageButton btnMyLocation;

    @Bind(R.id.menu_snapshot)
    ToolbarImageButton btnSnapshot;

    @Bind(R.id.menu_clear_pins)
    ToolbarImageButton btnClearMap;

    @Bind(R.id.menu_lock_polygon)
    ToolbarImageButton btnLockPolygon;

    @Bind(R.id.menu_undo)
    ToolbarImageButton btnUndo;
    @Bind(R.id.menu_redo)
    ToolbarImageButton btnRedo;
    @Bind(R.id.menu_polygons)
    ToolbarImageButton btnGeomentries;
    @Bind(R.id.menu_search)
    ToolbarImageButton btnSearch;
    @Bind(R.id.search_clear_ib)
    ImageButton ibClearSearch;
    @Bind(R.id.menu_ib)
    ToolbarImageButton ibMenu;
    @Bind(R.id.menu_help)
    ToolbarImageButton ibHelp;
    @Bind(R.id.settings_ib)
    ToolbarImageButton ibSettings;
    @Bind(R.id.search_voice_btn)
    ImageButton btnVoiceSearch;

    @Bind(R.id.menu_crosshair_mode)
    protected ToolbarImageButton btnCrosshairMode;
    @Bind(R.id.toolbar_bottom_showhide_ib)
    ToolbarImageButton ibShowHide;

    @Bind(R.id.toolbar_show_labels_ib)
    ImageButton ibShowLabels;
    @Bind(R.id.toolbar_show_crosshair_ib)
    ImageButton ibShowCrosshair;
    @Bind(R.id.toolbar_show_holes_ib)
    ImageButton ibShowHoles;
    @Bind(R.id.toolbar_show_pins_ib)
    ImageButton ibShowPins;
    @Bind(R.id.toolbar_show_polygons_ib)
    ImageButton ibShowPolygons;

    /**
     * Limits the "location off" error to once per run of fixes without the blue dot.
     */
    private boolean showMyLocationOffMsg = true;

    @Bind(R.id.toolbar_top_rl)
    AwesomeCardView cvToolbarTop;
    @Bind(R.id.info_top_rl)
    AwesomeCardView cvInfoTop;
    @Bind(R.id.track_mode_btn)
    AwesomeTrackBtn btnTrackMode;

    @Bind(R.id.main_color_picker)
    ColorPickerButtonView mColorPicker;

    @Bind(R.id.crosshair_rl)
    CrosshairRelativeLayout rlCrosshair;

    @Bind(R.id.slideme_rl)
    AwesomeMagicButton mSlideMeBtn;
    private ParticleSystem mParticleSystem;
    private CrosshairOperationDrawable mCrosshairOpDrawable;
    /**
     * Set by a drag on the slide-me button and cleared on tap, long press and touch down.
     */
    private boolean wasScrolling;
    private boolean isSlideMeTap;

    @Bind(R.id.main_above_rl)
    RelativeLayout rlMainAbove;

    @Bind(R.id.compass_iv)
    ImageView ivCompass;

    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    /**
     * Cleared before the help switch is set from preferences.
     */
    private boolean handleHelpSwitch = true;

    private SystemBarTintManager tintManager;

    @Bind(R.id.toolbar_showhide_sv)
    ScrollView svToolbarShowHide;

    @Bind(R.id.toolbar_et_search)
    RobotoEditText etSearch;

    @Bind(R.id.toolbar_top_vs)
    ViewSwitcher vsToolbarControls;

    SearchDropdownFragment mSearchFragment;

    private boolean mHasVoiceSearch;
    private AwesomeMapFragment mMapFragment;
    protected App app;

    protected SharedPreferences privatePrefs;


    private void initializeViews() {
        // Set the main view
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        initFragments();

        app.mOrientation = getResources().getConfiguration().orientation;
        mMagicMenuPopup = new MagicMenuPopupWindow(this, R.id.slideme_rg);
        // This button comes from the panel's expanded header, not from a @Bind.
        ibExpandToolbar = (ToolbarImageButton) mToolbarBottom.getHeaderExpanded();
        mNavigationView.setItemIconTintList(getResources().getColorStateList(R.color.menu_item));

        View headerView = mNavigationView.getHeaderView(0);
        mMenuHeaderBackground = (ImageView) headerView.findViewById(R.id.menu_header_location_iv);
        mMenuHeaderText = (TextView) headerView.findViewById(R.id.menu_address_tv);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The listener is attached before the stored value is applied. handleHelpSwitch is cleared
        // first so the listener can tell this restore apart from a user toggle.
        mMagicMenuPopup.setHelpSwitchCheckChangeListener(this);
        handleHelpSwitch = false;
        mMagicMenuPopup.setHelpChecked(privatePrefs.getBoolean("is-slideme-help", true));
        updateHelpText();

        mColorPicker.setOnClickListener(this);


        svToolbarShowHide.setVisibility(View.VISIBLE);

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
                // Pen mode (10, from cop_pen) turns clustering off as soon as a drag starts on a
                // current polygon.
                if (currentPoly != null && mMapFragment.crosshairOp == 10) {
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
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The keyboard opens only after the switch animation ends and only when child 1
                // (the search controls) is showing.
                if (vsToolbarControls.getDisplayedChild() == 1) {
                    showSearchSoftKeyboard();
                }

            }
        });

        // compass action
        ivCompass.setOnClickListener(this);

        // fix system bar
        tintManager = new SystemBarTintManager(this);
        // On KitKat and later, bars are translucent. The content is padded by the status bar
        // height and bottom inset, and the top card is pushed down by the top inset. The margin
        // uses +=, so running this twice would double the offset.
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

        // sliding only for device type 0
        mToolbarBottom.setSlidingEnabled(getResources().getInteger(R.integer.device_type) == 0);

        // The crosshair starts hidden when the stored "show-crosshair" flag is off.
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
        btnGeomentries.setOnClickListener(this);
        btnMapExtensions.setOnClickListener(this);
        btnCrosshairMode.setOnClickListener(this);
        ibShowHide.setOnClickListener(this);
        btnCrosshairMode.setOnLongClickListener(this);

        mMagicMenuPopup.setTrackModeClickListener(this);
        mMagicMenuPopup.setPincisionClickListener(this);

        if (btnTrackMode != null) {
            // Any value other than VISIBLE, including INVISIBLE, becomes GONE.
            if (mMapFragment.trackButtonVisibility != View.VISIBLE) {
                btnTrackMode.setVisibility(View.GONE);
            } else {
                btnTrackMode.setVisibility(mMapFragment.trackButtonVisibility);
            }
        }

        mMagicMenuPopup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                clearPreview();

                mMapFragment.isChangingMode = false;
                // Radio ids map to crosshair ops: add 0, insert 3, move 4, delete 5, rectangle 6,
                // circle 7, info 8, pen 10. An unmatched id falls back to 0.
                int mode = 0;
                if (i == R.id.cop_add) {
                    mode = 0;
                } else if (i == R.id.cop_insert) {
                    mode = 3;
                } else if (i == R.id.cop_move) {
                    mode = 4;
                } else if (i == R.id.cop_delete) {
                    mode = 5;
                } else if (i == R.id.cop_circle) {
                    mode = 7;
                } else if (i == R.id.cop_rectangle) {
                    mode = 6;
                } else if (i == R.id.cop_info) {
                    mode = 8;
                } else if (i == R.id.cop_pen) {
                    mode = 10;
                }

                // While track mode runs, only add (0) is allowed. Any other choice shows an error
                // and leaves crosshairOp and prevCrosshairOp unchanged.
                if (mMapFragment.isTrackModeStarted && mode != 0) {
                    showErrorMessage(getString(R.string.track_mode_only_add));
                } else {
                    mMapFragment.prevCrosshairOp = mMapFragment.crosshairOp;

                    // switching between add, circle and rectangle on a current polygon
                    if (app.mCurrentPolygon != null &&
                            (mMapFragment.crosshairOp == 0
                                    || mMapFragment.crosshairOp == 7
                                    || mMapFragment.crosshairOp == 6)
                            && (mode == 0
                            || mode == 7
                            || mode == 6)
                            && mode != mMapFragment.crosshairOp) {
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

                    // Point selection is cancelled only when entering insert or move (3, 4, 9)
                    // from a different mode. Re-selecting the same mode keeps the selection.
                    if (mode != mMapFragment.crosshairOp &&
                            (mode == 3 || mode == 4 || mode == 9)) {
                        // clear the point selection
                        cancelPointSelection();
                    }

                    // The refresh calls below run with the new mode already stored.
                    mMapFragment.crosshairOp = mode;

                    updateHelpText();

                    updateCrosshair();
                    updateSlideMeModeIcon();
                    hideSlideMeMenu();
                }
            }
        });

        // Size argument is 4 dp converted to pixels.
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
        // whitespace-only text shows the mic. Rotation 360 with alpha 0 is the hidden pose the
        // animations below move from and to.
        String searchText = etSearch.getText().toString();
        if (searchText.trim().equals("")) {
            // Set the controls (clear/mic) to the opposite state
            btnVoiceSearch.setVisibility(View.VISIBLE);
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

                    // Whitespace-only text counts as empty. On child 2 (geometry list) the list is
                    // refreshed in place; any other child returns to child 0.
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

                        // The clear button is made visible so its fade-out can run. It becomes
                        // GONE only when the animation ends.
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

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String query = etSearch.getText().toString();

                    // Decimal "lat, lng" only, with no exponent. For example "40.5, -73.25" gives
                    // lat 40.5 and lng -73.25. Double.parseDouble trims the space around each part
                    // after the split.
                    Matcher m = patternLatLng.matcher(query);
                    if (m.matches()) {
                        // the query matches the lat/lng pattern
                        try {
                            String[] coor = query.split(",");

                            Logger.i("MainActivity", "here's the LatLng pattern");

                            double lat = Double.parseDouble(coor[0]);
                            double lng = Double.parseDouble(coor[1]);

                            // Latitude bounds are strict (-86, 86) and longitude bounds are
                            // inclusive [-180, 180]. For example "86, 10" is rejected, while
                            // "-85.9, 180" moves the camera.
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
                        // A DMS match is only logged. No camera move or place query happens for
                        // it.
                        Matcher m2 = patternDms.matcher(query);
                        if (m2.matches()) {
                            // the query matches the DMS pattern

                            Logger.i("MainActivity", "here's the DMS pattern");

                        } else {
                            // check if it's a local place

                            Logger.i("MainActivity", "here's the place pattern");

                            // Any other text goes to loader id 2, the same id queryPlaces uses
                            // while typing. restartLoader drops the previous query's results.
                            Bundle data = new Bundle();
                            data.putString("query", query);
                            getSupportLoaderManager().restartLoader(2, data, BaseMainActivity.this);
                        }
                    }

                    // The keyboard is hidden and the action reported handled for all three
                    // branches. Other IME actions return false so default handling applies.
                    hideSoftKeyboard(etSearch);
                    handled = true;
                }
                return handled;
            }
        });

        etSearch.clearFocus();

        ibClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires onTextChanged, which animates the buttons. The
                // button is hidden here at once so it cannot be tapped again mid-fade.
                etSearch.setText("");
                ibClearSearch.setVisibility(View.GONE);
            }
        });

        mSlideMeBtn.setOnClickListener(this);
        mSlideMeBtn.setInteractionListener(new FloatingActionButton.InteractionListener() {


            @Override
            public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Each scroll adds the drag offset to the current translation so the button
                // follows the finger horizontally. The emit point is moved to the button's new
                // centre (getX includes translation).
                float x = e2.getX() - e1.getX();
                float f = x + mSlideMeBtn.getTranslationX();
                mSlideMeBtn.setTranslationX(f);

                wasScrolling = true;

                float emitX = mSlideMeBtn.getX() + mSlideMeBtn.getWidth() / 2.0f;
                float emitY = mSlideMeBtn.getY() + mSlideMeBtn.getHeight() / 2.0f;
                mParticleSystem.updateEmitPoint((int) emitX, (int) emitY);
            }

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
                // The flag is set before handleCrosshairClick, so that call sees the click as
                // coming from this button.
                isSlideMeTap = true;
                handleCrosshairClick();
                wasScrolling = false;
            }

            @Override
            public void onTouchUp() {
                // On release the button snaps back over 300 ms. Only a drag, not a tap or long
                // press, opens the slide-me menu. Emission stops either way.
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

            @Override
            public void onTouchDown() {
                wasScrolling = false;

                float centerX = mSlideMeBtn.getX() + mSlideMeBtn.getWidth() / 2.0f;
                float centerY = mSlideMeBtn.getY() + mSlideMeBtn.getHeight() / 2.0f;

                // A new particle system is created on every touch, so onScroll and onTouchUp
                // always see the one from the current gesture. It allows at most 120 particles,
                // each living 800 ms, emitted at 70 per second from the button centre.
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
            btnTrackMode.setInteractionListener(new FloatingActionButton.InteractionListener() {
                // This flag is separate from the activity's wasScrolling, so drags on the two
                // buttons do not affect each other.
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

                    // A drag on the track button plays a sound and then opens the same dialog as a
                    // long press.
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
            // getIdentifier returns 0 when the platform has no such drawable. getDrawable then
            // throws and the tint is skipped.
            int glowDrawableId = getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = getResources().getDrawable(glowDrawableId);
            androidGlow.setColorFilter(app.themeColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ignored) {}

        onMapTypeChanged();

        // The listener is installed before polling starts, so no location update is missed.
        app.mMyFusedLocation = new MyFusedLocation(app, this, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Points are recorded only while track mode runs with a positive distance
                // threshold.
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

                        // The first fix on an empty polygon is always added. Later fixes are added
                        // only when at least trackModeDistance metres from the last point. For
                        // example, with a threshold of 5, a point 3.2 m away is skipped and one
                        // 5.0 m away is added.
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
}
