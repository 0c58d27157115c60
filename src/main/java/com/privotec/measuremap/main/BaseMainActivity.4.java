package com.privotec.measuremap.main;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.AwesomeInfoWindowAdapter;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.imageutils.AddressWorker;
import com.privotec.measuremap.imageutils.StaticMapFetcher;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.utils.AltitudeGetter;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.SystemBarTintManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator,
        View.OnClickListener, View.OnLongClickListener, ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
        LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator,
        AwesomeSlidingPanelLayout.OnPanelSlideListener,
        GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener,
        DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    protected App app;

    @Bind(R.id.toolbar_show_pins_ib) ImageButton ibShowPins;
    @Bind(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    private SystemBarTintManager tintManager;
    protected SharedPreferences privatePrefs;
    public Tutorials mTutorials;

    private boolean mHasVoiceSearch;
    private IabHelper mInAppHelper;
    MagicMenuPopupWindow mMagicMenuPopup;
    private boolean mPreviewEnabled;
    SearchDropdownFragment mSearchFragment;
    private SettingsFragment mSettingsFragment;
    @Bind(R.id.toolbar_bottom) AwesomeSlidingPanelLayout mToolbarBottom;
    @Bind(R.id.map_relative_layout) public MapWrapperLayout mapWrapperLayout;
    private Receiver receiver;
    @Bind(R.id.crosshair_rl) CrosshairRelativeLayout rlCrosshair;
    @Bind(R.id.toolbar_showhide_sv) ScrollView svToolbarShowHide;
    private boolean isDestroyed = false;
    private boolean canCheckConnection = true;

    // Commits the current polygon's points once a crosshair drag or tap ends.
    private void handleCrosshairTouchUp(boolean wasMoving) {
        Logger.i("MainActivity",
                "handleCrosshairTouchUp - step=" + mTutorials.getCurrentStep() + "; " + wasMoving + "  "
                        + mTutorials.getCurrentTutorial());
        // The tutorial advances only when the crosshair was dragged (not tapped) on step 1 of
        // tutorial 0.
        if (wasMoving && mTutorials.getCurrentStep() == 1 && mTutorials.getCurrentTutorial() == 0) {
            mTutorials.next();
        }

        final AwesomePolygon currentPoly = app.mCurrentPolygon;
        // Points are committed only when crosshairOp is 10 and either a drag began or
        // mSpenDetached is set. Otherwise only the drawingStarted reset below runs.
        if (currentPoly != null && mMapFragment.crosshairOp == 10
                && (mMapFragment.drawingStarted || mSpenDetached)) {
            app.canCluster = true;
            // canUpdate is set before update() so that this update call is not skipped.
            currentPoly.canUpdate = true;
            currentPoly.update();

            // saveToDB below runs at once without waiting for elevations. When the fetch returns,
            // the points are saved a second time, whether or not it succeeded.
            AltitudeGetter.updateElevationAsync(currentPoly, new AltitudeGetter.OnElevationFetched() {
                @Override
                public void onElevationFetched(boolean success, BasePoint... points) {
                    currentPoly.savePoints();
                }
            });
            currentPoly.saveToDB(false);
            playSound(R.raw.tick);

            // The measures box is refreshed only after a drag, not after a plain tap.
            if (wasMoving) {
                updatePolygonMeasuresBox();
            }
        }
        // This is cleared on every touch-up, even when nothing was committed, so each new gesture
        // has to set it again.
        mMapFragment.drawingStarted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every lifecycle step here is skipped while app is null.
        if (app != null) {
            // If track mode was left marked as started, the flag is cleared and the mode is passed
            // through toggleTrackMode again.
            if (mMapFragment.isTrackModeStarted) {
                mMapFragment.isTrackModeStarted = false;
                toggleTrackMode();
            }

            canCheckConnection = true;

            // The connection checker is started only if it is not already running. onPause only
            // clears canCheckConnection and does not stop the thread.
            if (!connectionThreadRunning) mConnectionRunnable.start();

            if (app.mTileProvider != null) {
                app.mTileProvider.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (app != null) {
            canCheckConnection = false;
            if (app.mTileProvider != null) {
                app.mTileProvider.onPause();
            }

            if (mTrackModeHandler != null) {
                // The pending track-mode runnable is dropped so it does not fire while the
                // activity is paused.
                mTrackModeHandler.removeCallbacks(trackModeRunnable);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (app != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            app.mMyFusedLocation.stop();
            // commit() writes synchronously, so the flag is on disk before teardown continues.
            privatePrefs.edit().putBoolean("is-app-open", false).commit();
            isDestroyed = true;
            app.setApplicationListener(null);
            privatePrefs.unregisterOnSharedPreferenceChangeListener(this);

            // On a configuration change, polygons, clusters, the tile provider and track mode live
            // on app and are kept for the recreated activity. Only the map fragment is flagged
            // with isInitLoadSession.
            if (!isChangingConfigurations()) {
                app.saveLastGeoId();

                if (app.mTileProvider != null) {
                    app.mTileProvider.onDestroy();
                }

                app.clearPolygons();
                if (app.mClusterManager != null) {
                    app.mClusterManager.clearItems();
                }
                // Nulling this makes initMapViews build a new ClusterManager bound to the next
                // map.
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

            // The checker thread is both flagged to stop and interrupted, in case it is blocked.
            stopConnectioChecker = true;

            if (mConnectionRunnable != null) {
                mConnectionRunnable.interrupt();
            }

            if (mInAppHelper != null) {
                mInAppHelper.dispose();
                mInAppHelper = null;
            }

            // This reads mToolbarBottom, so it must stay inside the app != null block where the
            // views were set up.
            saveState();
            Logger.i("MainActivity", "onDestroy");
        }
    }

    private boolean stopConnectioChecker = false;
    private boolean connectionThreadRunning = false;
    private boolean mSpenDetached = false;

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.privotec.agromeasuremappro.action.ON_POLYGONS_CHANGED");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.POLYGON_MEASURES_CHANGED");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.PLAY_SOUND");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.OPEN_LEFT_MENU");
        intentFilter.addAction("com.privotec.agromeasuremappro.action.CHANGE_CROSSHAIR_MODE");
        return intentFilter;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("is-slideme-help".equals(key)) {
            // A missing key defaults to true, matching the default used by the help switch.
            boolean isChecked = privatePrefs.getBoolean("is-slideme-help", true);

            // handleHelpSwitch is false when the change came from the switch itself (see
            // onCheckedChanged). In that case the popup is already in sync. Otherwise the listener
            // is detached while setting the state, so that setHelpChecked does not re-enter
            // onCheckedChanged and commit again. The flag is always reset to true afterwards.
            if (handleHelpSwitch) {
                mMagicMenuPopup.setHelpSwitchCheckChangeListener(null);
                mMagicMenuPopup.setHelpChecked(isChecked);
                mMagicMenuPopup.setHelpSwitchCheckChangeListener(this);
            }
            handleHelpSwitch = true;

            updateHelpText();
        } else if ("preview-crosshair-operation".equals(key)) {
            // Preview is off by default, and any existing preview is cleared whenever the setting
            // changes.
            mPreviewEnabled = privatePrefs.getBoolean("preview-crosshair-operation", false);
            clearPreview();
        } else if ("crosshair-tap".equals(key)) {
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

    ImageView mMenuHeaderBackground;
    TextView mMenuHeaderText;

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    private boolean needPlaceUpdate = true;

    @Override
    public void onDrawerOpened(View drawerView) {
        // Only the start drawer refreshes the header, and only once while needPlaceUpdate stays
        // false.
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

    private void updateMenuHeader() {
        int width = mMenuHeaderBackground.getWidth();
        int height = mMenuHeaderBackground.getHeight();
        LatLng point = getCrosshairPosition();
        // Nothing is loaded until both the map and a crosshair position exist.
        if (app.mMap != null && point != null) {
            // Zoom is truncated for the static image URL, e.g. 15.7 becomes 15.
            int zoom = (int) app.mMap.getCameraPosition().zoom;

            String url = StaticMapFetcher
                    .getPointImageUrl(width, height, zoom, "map", point);
            Glide
                    .with(this)
                    .load(url)
                    .crossFade()
                    .placeholder(R.drawable.img_staticmap_defalut)
                    .into(mMenuHeaderBackground);

            AddressWorker.with(app).load(point, mMenuHeaderText);
        }
    }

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

    private MaterialDialog mFinishDialog;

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
            // The recognition result comes back with request code 400.
            startActivityForResult(intent, 400);
        } else {
            Toast.makeText(this, R.string.voice_search_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isReallyDestroyed() {
        // Activity.isDestroyed() exists only from API 17. Older versions use the flag set in
        // onDestroy.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed : super.isDestroyed();
    }

    private void saveState() {
        privatePrefs.edit().putBoolean("toolbar-bottom-open", mToolbarBottom.isExpanded()).commit();
    }

    @Bind(R.id.scale_bar) AwesomeScaleBar mScaleBar;

    private void initMapViews(GoogleMap map, boolean loadSession) {
        if (map != null) {
            // 59 dp is converted to pixels before being passed to init.
            mapWrapperLayout.init(map, Utils.convertPixelsFromDp(this, 59f));
            mapWrapperLayout.setOnMapInteractionListener(new MapWrapperLayout.OnMapInteractionListener() {
                @Override
                public void onMapScrolling(float touchX, float touchY) {
                    // Any user scroll, zoom or rotation puts the location mode back to 0 and
                    // refreshes the location icon.
                    if (app.mMyFusedLocation.getMode() != 0) {
                        app.mMyFusedLocation.setMode(0);
                        updateLocationIcon();
                    }
                }

                @Override
                public void onMapZoom(float zoom) {
                    mScaleBar.invalidate();
                    if (app.mMyFusedLocation.getMode() != 0) {
                        app.mMyFusedLocation.setMode(0);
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

                    if (app.mMyFusedLocation.getMode() != 0) {
                        app.mMyFusedLocation.setMode(0);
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
            // Passing null removes any info window click handling.
            map.setOnInfoWindowClickListener(null);

            // The 50 dp bottom padding is added only when the tint manager reports no bottom
            // system-bar inset.
            if (tintManager.getConfig().getPixelInsetBottom() == 0) {
                map.setPadding(0, 0, 0, Utils.convertDipToPixels(this, 50f));
            }

            mScaleBar.setMap(map);

            updateToolbarButtonColors();

            updateCrosshair();

            CameraPosition cp = map.getCameraPosition();
            if (cp != null) setCompassBearing(cp.bearing);

            // The cluster manager lives on app, so it is created only once and survives
            // configuration changes. It is rebuilt only after onDestroy nulls it.
            if (app.mClusterManager == null) {
                app.mClusterManager = new ClusterManager<>(this, map);
                app.mClusterManager.setRenderer(new AwesomeClusterRenderer(this, map, app.mClusterManager));
            }

            if (loadSession) {
                loadLastSession();
            }
        }
    }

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
     * Returns the corners in the order SW, SE, NE, NW, with halfWidth in degrees of longitude and
     * halfHeight in degrees of latitude. For example, center (10, 20), halfWidth 1, halfHeight 2
     * gives (8,19), (8,21), (12,21), (12,19). There is no wrapping at ±180 or clamping at ±90.
     */
    private List<LatLng> createRectangle(LatLng center, double halfWidth,
            double halfHeight) {
        return Arrays.asList(new LatLng(center.latitude - halfHeight, center.longitude
                - halfWidth), new LatLng(center.latitude - halfHeight, center.longitude
                + halfWidth), new LatLng(center.latitude + halfHeight, center.longitude
                + halfWidth), new LatLng(center.latitude + halfHeight, center.longitude
                - halfWidth));
    }

    private List<LatLng> createCWRectangle(LatLng center, double halfWidth,
            double halfHeight) {
        List<LatLng> rect = createRectangle(center, halfWidth, halfHeight);
        // The list from Arrays.asList is fixed-size but supports set, so reversing works in place.
        // The result is NW, NE, SE, SW.
        Collections.reverse(rect);
        return rect;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are saved only once the search fragment exists.
        if (mSearchFragment != null) {
            outState.putBoolean("search-panel-visible", mSearchFragment.isPanelShown());
            outState.putFloat("showhide-translation", svToolbarShowHide.getTranslationX());
        }
        super.onSaveInstanceState(outState);
    }

    private boolean handleHelpSwitch = true;

    private boolean isDrawerShown() {
        return mDrawerLayout.isDrawerOpen(Gravity.START) ||
                mDrawerLayout.isDrawerOpen(Gravity.END);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;

        // The menu key closes an open start drawer. If the end drawer is open, it switches to the
        // start drawer; otherwise it opens the start drawer.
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
                // The dialog is built once and reused, and it is never shown while already
                // showing.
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

    private MediaPlayer mMediaPlayer;
    private AwesomeMapFragment mMapFragment;

    Handler mTrackModeHandler = new Handler();

}
