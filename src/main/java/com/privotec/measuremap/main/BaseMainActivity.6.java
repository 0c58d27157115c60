package com.privotec.measuremap.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.crosshair.CrosshairOperationDrawable;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.AwesomeTrackBtn;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.TextIconGenerator;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeCardView;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Base screen that acts as the listener for map, panel, drawer, settings and preference events.
 * The annotated fields are view bindings.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity
        extends BaseActivity
        implements
        ActivityAppCommunicator,
        View.OnClickListener, View.OnLongClickListener,
        ActivitySettingsCommunicator,
        GoogleMap.SnapshotReadyCallback,
        LoaderManager.LoaderCallbacks<Cursor>,
        ActivitySearchDropdownCommunicator,
        AwesomeSlidingPanelLayout.OnPanelSlideListener,
        GoogleMap.OnCameraChangeListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,

        SharedPreferences.OnSharedPreferenceChangeListener,
        Switch.OnCheckedChangeListener,
        DrawerLayout.DrawerListener,
        NavigationView.OnNavigationItemSelectedListener {

    protected App app;

    protected SharedPreferences privatePrefs;

    /**
     * Starts true and is cleared once the help switch has been changed.
     */
    private boolean handleHelpSwitch = true;
    /**
     * Stays -1 until a sound has started.
     */
    private int currentSoundId = -1;

    private MediaPlayer mMediaPlayer;

    private IabHelper mInAppHelper;

    private TextIconGenerator locationIcon;

    private SettingsFragment mSettingsFragment;
    private AwesomeMapFragment mMapFragment;
    private CrosshairOperationDrawable mCrosshairOpDrawable;
    /**
     * When set, loadLastSession reads the launch intent's data URI.
     */
    private boolean isOpenFile;

    @Bind(R.id.main_map_type_srg)
    AwesomeSegmentedGroup mMapTypeGroup;
    @Bind(R.id.toolbar_bottom)
    AwesomeSlidingPanelLayout mToolbarBottom;
    @Bind(R.id.scale_bar)
    AwesomeScaleBar mScaleBar;
    @Bind(R.id.info_top_area_tv)
    TextView infoTopArea;
    @Bind(R.id.info_top_perimeter_tv)
    TextView infoTopPerimeter;
    @Bind(R.id.info_top_rl)
    AwesomeCardView cvInfoTop;
    @Bind(R.id.toolbar_top_rl)
    AwesomeCardView cvToolbarTop;
    @Bind(R.id.toolbar_et_search)
    RobotoEditText etSearch;

    @Bind(R.id.main_help_tv)
    TextView tvHelp;
    @Bind(R.id.track_mode_btn)
    AwesomeTrackBtn btnTrackMode;
    @Bind(R.id.slideme_rl)
    AwesomeMagicButton mSlideMeBtn;

    MagicMenuPopupWindow mMagicMenuPopup;
    ToolbarImageButton ibExpandToolbar;

    public void setCrosshairOperation(int op, boolean notifyCheck) {
        updateCrosshair();
        clearPreview();

        // With notifyCheck false, listening is paused so that check() below does not call back
        // into the checked listener. It is switched back on at the end.
        if (!notifyCheck)
            mMagicMenuPopup.setOnCheckedListening(false);

        switch (op) {
        // Operations 0, 1 and 2 share the add entry. An operation not listed leaves the menu
        // selection unchanged.
        case 0:
            mMagicMenuPopup.check(R.id.cop_add);
            break;
        case 1:
            mMagicMenuPopup.check(R.id.cop_add);
            break;
        case 2:
            mMagicMenuPopup.check(R.id.cop_add);

            break;
        case 8:
            mMagicMenuPopup.check(R.id.cop_info);
            break;
        case 5:
            mMagicMenuPopup.check(R.id.cop_delete);
            break;
        case 3:
            mMagicMenuPopup.check(R.id.cop_insert);
            break;
        case 4:
            mMagicMenuPopup.check(R.id.cop_move);
            break;

        case 7:
            mMagicMenuPopup.check(R.id.cop_circle);
            break;

        case 6:
            mMagicMenuPopup.check(R.id.cop_rectangle);
            break;
        case 9:
            // splitting a polygon is shown under the add entry
            mMagicMenuPopup.check(R.id.cop_add);
            break;
        case 10:
            mMagicMenuPopup.check(R.id.cop_pen);
            // the pen only works with crosshair modes 0 and 1
            if (mMapFragment.crosshairMode != 0 &&
                    mMapFragment.crosshairMode != 1) {
                setCrosshairMode(0);
            }
            break;
        default:
            break;
        }

        if (!notifyCheck)
            mMagicMenuPopup.setOnCheckedListening(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5000 goes to the in-app billing helper first. super only sees it if the helper
        // exists and declines it.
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
            case 201:
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d("MainActivity", "onActivityResult - files '" + app.selectedFiles.size() + "'");
                    AwesomeFile[] selectedFiles = new AwesomeFile[app.selectedFiles.size()];
                    app.selectedFiles.values().toArray(selectedFiles);

                    new SessionLoader().execute(selectedFiles);
                }
                break;
            case 400:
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

    private void updateSlideMeModeIcon() {

        // The split operation uses a fixed icon. All other operations share mCrosshairOpDrawable,
        // which is told which operation to draw.
        if (mMapFragment.crosshairOp == 9) {
            mSlideMeBtn.setImageResource(R.drawable.ic_split_dark);
        } else {
            mSlideMeBtn.setImageDrawable(mCrosshairOpDrawable);
            mCrosshairOpDrawable.setOperation(mMapFragment.crosshairOp);
        }
    }

    @Override
    public void onPanelSlide(float f) {
        float trans;
        if (Utils.hasRtl(app)) {
            // The buttons rise by up to 50dp. RTL layouts scale that by f, others by 1-f. At 2
            // pixels per dip and f = 0.25, LTR gives -75px and RTL gives -25px.
            trans = -Utils.convertDipToPixels(app, 50) * f;
        } else {
            trans = -Utils.convertDipToPixels(app, 50) * (1-f);
        }
        mSlideMeBtn.setTranslationY(trans);
        btnTrackMode.setTranslationY(trans);
        tvHelp.setTranslationY(trans);
        // f in 0..1 is passed with the range 0..180 for the expand button's rotation, matching 0
        // when collapsed and 180 when expanded.
        ibExpandToolbar.setRotation((float) Utils.map(f, 0, 1, 0, 180));
    }

    @Override
    public void onPanelCollapsed() {
        mSlideMeBtn.setTranslationY(0);
        btnTrackMode.setTranslationY(0);
        tvHelp.setTranslationY(0);
        ibExpandToolbar.setRotation(0);
    }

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

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The compass bearing is updated only while a map is attached. The crosshair, clusters and
        // scale bar are updated on every camera change.
        GoogleMap mMap = app.mMap;
        updateCrosshairOnMove();
        if (app.mClusterManager != null) {
            app.mClusterManager.onCameraChange(cameraPosition);
        }
        mScaleBar.updateScale();
        if (app.mMap != null) {
            setCompassBearing(cameraPosition.bearing);
        }
    }

    private void hideControls() {
        hideSlideMeMenu();
        hideShowHideToolbar();

        // Each view is changed only when its visibility actually differs. The same pattern is used
        // in showControls.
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
        // Help and the track button come back only if their own settings allow it. The info card
        // is left to updatePolygonMeasuresBox.
        if (tvHelp.getVisibility() != View.VISIBLE && privatePrefs.getBoolean("is-slideme-help", true)) {
            tvHelp.setVisibility(View.VISIBLE);
        }
        if (btnTrackMode.getVisibility() != View.VISIBLE && mMapFragment.trackButtonVisibility == View.VISIBLE) {
            btnTrackMode.setVisibility(View.VISIBLE);
        }

        updatePolygonMeasuresBox();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mMapTypeGroup && app.mMap != null) {
            // Any checked id other than btn_map selects map type 1. The menu icon, settings and
            // toolbar colours are then refreshed to match.
            if (checkedId == R.id.btn_map) {
                app.setMapType(0);
            } else {
                app.setMapType(1);
            }
            updateMenuIcon();
            mSettingsFragment.update();
            updateToolbarButtonColors();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.slideme_help_sw) {
            // The preference is written before updateHelpText, which reads it back to decide
            // whether the help view shows.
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

    private void updateHelpText() {
        if (privatePrefs.getBoolean("is-slideme-help", true)) {

            String helpText = null;

            switch (mMapFragment.crosshairOp) {
            case 0:
                helpText = getString(R.string.help_add);
                break;
            case 8:
                helpText = getString(R.string.help_info);
                break;
            case 5:
                helpText = getString(R.string.help_delete);
                break;
            case 3:
                // If only the second point is set, no case matches, helpText stays null and the
                // help view is hidden.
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
            case 4:
                if (mMapFragment.selectedPoint1 == null) {
                    helpText = getString(R.string.help_move_1);
                }
                else {
                    helpText = getString(R.string.help_move_2);
                }

                break;
            case 7:
                if (mMapFragment.selectedPoint1 == null) {
                    helpText = getString(R.string.help_circle_1);
                } else {
                    helpText = getString(R.string.help_circle_2);
                }
                break;
            case 6:
                // The rectangle hint follows the current polygon's point count: 0 or no polygon
                // gives step 1, 1 point gives step 2, and 2 or more give step 3.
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
            case 9:
                // When both split points are set, no text is chosen and the help view is hidden.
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

    protected void updatePolygonMeasuresBox() {

        String areaText = "";
        String perimeterText = "";

        if (app.hasPolygons()) {
            if (app.mCurrentPolygon != null) {
                areaText += app.getAreaString(app.mCurrentPolygon.area);
                perimeterText += app.getIntermediateDistanceString((float)app.mCurrentPolygon.getPerimeter());
            }

            ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();

            // Totals appear when there are several polygons, or when none is current. With one
            // current polygon among several, the box shows its own line, a newline, then the sums.
            if (polys.size() > 1 || app.mCurrentPolygon == null) {
                if (app.mCurrentPolygon != null) {
                    areaText += "\n";
                    perimeterText += "\n";
                }

                BigDecimal totalArea = new BigDecimal(0);
                BigDecimal totalPerimeter = new BigDecimal(0);

                // The polygon list is iterated while holding app.mLocker.
                synchronized (app.mLocker) {
                    // Holes are left out of both sums. For example, outer polygons of 100 and 50
                    // plus a hole of 20 give a total area of 150.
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
        // The strings are built on the calling thread and applied here, so this method can be
        // called off the UI thread. Box visibility is decided by hasPolygons() when the runnable
        // runs.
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

                    // The player is created once and reset before each new data source, so a sound
                    // that is still playing is cut off by the next one.
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                    // The player keeps what it needs after setDataSource, so the descriptor can be
                    // closed before prepare.
                    afd.close();

                    // prepare is synchronous, so the sound starts only once it is ready. Any
                    // failure is printed, and currentSoundId keeps its previous value.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();

                    currentSoundId = soundResId;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLastSession() {
        try {
            if (!mMapFragment.isInitLoadSession) {
                boolean loadLastSession = true;

                if (isOpenFile) {

                    Uri uri = getIntent().getData();

                    // A geo or http intent only drops a marker and moves the camera, so the saved
                    // session is still loaded beneath it. Only an existing local file replaces the
                    // database load.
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

                // This is set even while the file load is still running in the background, so the
                // session loads once per fragment however the load ends.
                mMapFragment.isInitLoadSession = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void forceReloadSessionFromDatabase() {
        // The map is cleared first. restartLoader then drops any earlier loader with id 400 and
        // loads the session again.
        clearMap();
        getSupportLoaderManager().restartLoader(400, null, this);
    }

    private boolean loadGeoHttpIntent(Uri data) {

        try {
            String scheme = data.getScheme();
            // Only plain "http" matches, so https URIs return false. The label text comes from the
            // q parameter and the position from sll.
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

                // Earlier search markers are removed from the map, so only this label stays in
                // searchResults.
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
                // Without a '?', or without '(' and ')', substring throws, the catch below
                // swallows it, and the method returns false.
                String parts = q.substring(0, q.indexOf('?'));

                etSearch.setText(parts);

                LatLng pos = Utils.toLatLng(parts);

                String label = q.substring(q.indexOf('(') + 1, q.indexOf(')'));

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
}
