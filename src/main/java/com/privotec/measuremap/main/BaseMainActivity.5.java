package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.AwesomeTrackBtn;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.fragments.BufferDialogFragment;
import com.privotec.measuremap.fragments.ColorPickerPopupWindow;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.fragments.TrackModeDialogFragment;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import java.io.File;
import java.util.ArrayList;

/**
 * Base for the main map screen. It routes clicks, long clicks and map, drawer and preference
 * callbacks to the shared App state. It keeps the toolbar toggles, the crosshair mode and track
 * mode in step with the map fragment.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator,
        View.OnClickListener, View.OnLongClickListener, ActivitySettingsCommunicator,
        GoogleMap.SnapshotReadyCallback, LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator,
        AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener,
        Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener{

    protected App app;

    protected SharedPreferences privatePrefs;

    @Bind(R.id.main_color_picker)
    ColorPickerButtonView mColorPicker;

    @Bind(R.id.drawer_layout) DrawerLayout mDrawerLayout;

    @Bind(R.id.slideme_rl) AwesomeMagicButton mSlideMeBtn;

    @Bind(R.id.toolbar_show_crosshair_ib) ImageButton ibShowCrosshair;

    @Bind(R.id.toolbar_show_pins_ib) ImageButton ibShowPins;

    @Bind(R.id.toolbar_show_polygons_ib) ImageButton ibShowPolygons;

    @Bind(R.id.toolbar_show_labels_ib) ImageButton ibShowLabels;

    @Bind(R.id.toolbar_show_holes_ib) ImageButton ibShowHoles;

    @Bind(R.id.toolbar_showhide_sv) ScrollView svToolbarShowHide;

    @Bind(R.id.toolbar_bottom_map_extensions)  ToolbarImageButton btnMapExtensions;

    @Bind(R.id.toolbar_bottom_showhide_ib) ToolbarImageButton ibShowHide;

    @Bind(R.id.toolbar_et_search) RobotoEditText etSearch;

    @Bind(R.id.track_mode_btn) AwesomeTrackBtn btnTrackMode;

    @Bind(R.id.crosshair_rl) CrosshairRelativeLayout rlCrosshair;

    @Bind(R.id.compass_iv) ImageView ivCompass;

    private MapExtensionsPicker mMapExtensionsPicker;

    private TrackModeDialogFragment mTrackModeDialog;

    private AwesomeMapFragment mMapFragment;

    ColorPickerPopupWindow mColorPickerPopup;

    MagicMenuPopupWindow mMagicMenuPopup;

    Handler mTrackModeHandler = new Handler();

    public Tutorials mTutorials;

    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        /**
         * Connects right away. The scan starts only after the connection reports back, and the
         * connection is closed after the viewer intent is sent.
         */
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
            // Focus is requested after the search view is shown, so the field can take input.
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
            // Closes the slide-out menu before the dialog opens over it.
            hideSlideMeMenu();
            showTrackModeDialog();
        } else if (id ==R.id.toolbar_show_crosshair_ib) {
            playSound(R.raw.s_switch);

            // Flips the selection first, then stores the new state with a synchronous commit, then
            // applies it. The stored value and the map therefore always match the button.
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
        } else if (id ==R.id.toolbar_bottom_map_extensions) {
            showMapExtensionsPicker();
        } else if (id ==R.id.compass_iv) {

            // Resets tilt and bearing to 0 while keeping the current zoom and target, so the map
            // returns to north-up where it is.
            app.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder()
                            .tilt(0)
                            .bearing(0)
                            .zoom(app.mMap.getCameraPosition().zoom)
                            .target(app.mMap.getCameraPosition().target)
                            .build()));
        } else if (id ==R.id.main_color_picker) {
            // The popup is built on first use and reused after that. Each click toggles it.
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

    private void onCrosshairModeClick() {
        // Cycles the crosshair mode 0 → 1 → 2 → 0. Mode 1 marks the current polygon as having no
        // surface, and every other mode clears that.
        final int crosshairMode = (mMapFragment.crosshairMode + 1) % 3;
        if (crosshairMode == 2) { // spot mode
            clearPreview();
            // The spot explanation appears only once. The flag is written before the dialog opens,
            // so dismissing it still stops it from showing again.
            if (privatePrefs.getBoolean("show-spot-msg", true)) {
                privatePrefs.edit().putBoolean("show-spot-msg", false).commit();
                new MaterialDialog.Builder(this)
                        .setTitle(R.string.spot)
                        .setMessage(R.string.spot_select_msg)
                        .setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id) {
                                // Mode 2 is applied only on OK. Until then the fragment keeps its
                                // previous mode.
                                mMapFragment.crosshairMode = crosshairMode;
                                privatePrefs.edit()
                                        .putInt("crosshair-mode", mMapFragment.crosshairMode)
                                        .commit();
                                updateCrosshairModeSettings();
                                setCrosshairOperation(0);
                                // Advances the tutorial only when the first tutorial is on its
                                // first step, so switching to spot mode completes that step.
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
                                // Cancel and dismiss both fall back to mode 0, not to the mode in
                                // use before the click, and clear the no-surface flag.
                                if (app.mCurrentPolygon != null) {
                                    app.mCurrentPolygon.setNoSurface(false, false);
                                }
                                mMapFragment.crosshairMode = 0;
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
                                mMapFragment.crosshairMode = 0;
                                privatePrefs.edit()
                                        .putInt("crosshair-mode", mMapFragment.crosshairMode)
                                        .commit();
                                updateCrosshairModeSettings();
                            }
                        })
                        .setCancelOnTouchOutside(true).create()
                        .show();
            } else {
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
                setCrosshairOperation(0);
            }
        } else {
            if (app.mCurrentPolygon != null) {
                // Applied before the mode is stored. For example, going from 0 to 1 passes true,
                // and going from 2 to 0 passes false.
                app.mCurrentPolygon.setNoSurface(crosshairMode == 1, false);
            }
            mMapFragment.crosshairMode = crosshairMode;
            privatePrefs.edit().putInt("crosshair-mode", mMapFragment.crosshairMode).commit();
            updateCrosshairModeSettings();
        }
    }

    @Override
    public void onShowBufferDialog(int polyId) {
        BufferDialogFragment.newInstance(polyId).show(getSupportFragmentManager(), "create-buffer-dialog");
    }

    @Override
    public void onStartSplitOp() {
        // Clears any point selection and the magic-menu check before switching the crosshair
        // operation, then refreshes the magic button icon.
        cancelPointSelection();
        mMagicMenuPopup.clearCheck();
        mMapFragment.crosshairOp = 9;

        updateSlideMeModeIcon();
    }

    protected void showMapExtensionsPicker() {
        // Built on first use and reused for later clicks.
        if (mMapExtensionsPicker == null) {
            mMapExtensionsPicker = new MapExtensionsPicker(this);
        }
        mMapExtensionsPicker.show(btnMapExtensions);
    }

    private void takeSnapshot() {
        // Does nothing until the map exists. The result arrives through this activity's snapshot
        // callback.
        if (app.mMap != null) {
            playSound(R.raw.camera);
            app.mMap.snapshot(this);
        }
    }

    private void showSnapshotGallery() {
        File dir = new File(Constants.Dirs.getSnapshotDir(app.appNameEng));
        // listFiles returns null when the directory is missing or unreadable, which is handled
        // like an empty directory.
        File[] allFiles = dir.listFiles();
        if (allFiles != null && allFiles.length > 0) {
            // Scans the last entry as listed and opens it in a viewer once the scan completes.
            new SingleMediaScanner(this, allFiles[allFiles.length - 1]);
        } else {
            showErrorMessage(getString(R.string.snapshot_gallery_empty));
        }

    }

    public void setCompassBearing(float bearing) {
        ivCompass.setRotation(bearing);
        // Exact float comparison. Any non-zero bearing shows the compass. INVISIBLE keeps its
        // layout space, so nothing shifts when it reappears.
        ivCompass.setVisibility(bearing == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public AwesomeMagicButton getMagicButton() {
        return mSlideMeBtn;
    }

    private void toggleShowHideToolbar() {
        // Translation 0 means the toolbar is on screen. Hiding slides it out by its own width:
        // left normally, right in RTL layouts. If it is not laid out yet, the width is 0 and it
        // does not move.
        if (svToolbarShowHide.getTranslationX() == 0) {
            // The button's selected state tracks whether the toolbar is visible.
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
            // Set visible in case it was hidden elsewhere, so the slide-in can be seen.
            svToolbarShowHide.setVisibility(View.VISIBLE);
        }
    }

    private void showShowHideToolbar() {
        if (svToolbarShowHide.getTranslationX() != 0) {
            ibShowHide.setSelected(true);
            svToolbarShowHide.animate()
                    .translationX(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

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

    private void setPolygonsShown(boolean visible) {
        if (app.mGeometries != null) {
            // Iterates the shared polygon list under app.mLocker, so other code that locks on it
            // cannot change the list mid-loop.
            synchronized (app.mLocker) {
                ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                for (AwesomePolygon p : polys) {
                    p.setPolygonShown(visible);
                }
            }
        }
    }

    private void setPinsShown(boolean visible) {
        if (app.mCurrentPolygon != null) {
            // Affects only the current polygon's pins, not those of other geometries.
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

    private void setHolesShown(boolean visible) {
        if (app.mGeometries != null) {
            synchronized (app.mLocker) {
                ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                for (AwesomePolygon p : polys) {
                    // Only holes are affected, and only their title label changes.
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
        // Returning false leaves the long press unconsumed, so the regular click may still be
        // delivered when the press is released.
        return false;
    }

    private void showMyLocation() {
        // Default zoom level 17 when centring on the user.
        showMyLocation(17);
    }

    private void showMyLocationNoZoom() {
        if (app.mMap != null) {
            showMyLocation(app.mMap.getCameraPosition().zoom);
        }
    }

    private void showMyLocation(float zoom) {
        // Shows an error when the map or its my-location layer is unavailable. A missing fix just
        // leaves the camera where it is.
        if (app.mMap == null || !app.mMap.isMyLocationEnabled()) {
            showErrorMessage(getString(R.string.my_location_off));
            return;
        }
        Location l = app.getMyLocation();
        if (l != null) {
            app.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoom));
        }
    }

    protected void followMyLocation() {
        if (app.isUserLocationShown()) {
            // Any mode other than 1, including 0, switches to 1; mode 1 switches to 2.
            if (app.mMyFusedLocation.getMode() != 1) {
                app.mMyFusedLocation.setMode(1);
            } else {
                app.mMyFusedLocation.setMode(2);
            }
        } else {
            showErrorMessage(getString(R.string.my_location_off));
        }
    }


    private Drawable tintDrawable(int resId, int color) {
        return tintDrawable(getResources().getDrawable(resId), color);
    }

    private Drawable tintDrawable(Drawable d, int color) {
        // The filter is set on the drawable passed in, which is then returned for chaining.
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    private void toggleTrackMode() {
        // The round timer restarts on every toggle, whether starting or stopping.
        mMapFragment.trackModeRoundTime = 0;
        if (mMapFragment.isTrackModeStarted) {
            stopTrackMode();
        } else {
            startTrackMode();
        }
    }

    private void stopTrackMode() {
        // Removes any pending tick before clearing the flag, so no queued run fires after
        // stopping. Location mode goes back to 0.
        mTrackModeHandler.removeCallbacks(trackModeRunnable);
        mMapFragment.isTrackModeStarted = false;
        btnTrackMode.showPlay();
        MyFusedLocation fusedLocation = app.mMyFusedLocation;
        if (fusedLocation != null) {
            fusedLocation.setMode(0);
        }
    }

    private void startTrackMode() {
        mMapFragment.trackModeRoundTime = 0;
        // Track mode always works in the add operation.
        mMagicMenuPopup.check(R.id.cop_add);

        MyFusedLocation fusedLocation = app.mMyFusedLocation;
        if (fusedLocation != null) {
            fusedLocation.setMode(2);
        }
        // The first tick runs 1 s after start. The handler was created with the activity, so ticks
        // run on its thread.
        mTrackModeHandler.postDelayed(trackModeRunnable, 1000);
        mMapFragment.isTrackModeStarted = true;
        btnTrackMode.showPause();
    }


    private void showTrackModeDialog() {

        // Builds a new dialog on each call. The retained instance keeps it across configuration
        // changes.
        mTrackModeDialog = new TrackModeDialogFragment();
        mTrackModeDialog.setOnTrackModeListener(new TrackModeDialogFragment.OnTrackModeListener() {
            @Override
            public void onEnableTrackMode() {
                checkGpsEnabled();
                btnTrackMode.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDisableTrackMode() {
                // Disabling clears the accumulated distance and time and hides the play/pause
                // button.
                mMapFragment.trackModeDistance = 0;
                mMapFragment.trackModeTime = 0;
                btnTrackMode.setVisibility(View.GONE);
            }
        });
        mTrackModeDialog.setRetainInstance(true);
        mTrackModeDialog.show(getSupportFragmentManager(), "track-mode-fragment");

    }

    /**
     * Returns null when there is no map or no location fix.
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
     * Unlike the toolbar cycle, this does not write "crosshair-mode" to preferences.
     */
    public void setCrosshairMode(int crosshairMode) {
        mMapFragment.crosshairMode = crosshairMode;
        updateCrosshairModeSettings();
    }

    public void setCrosshairOperation(int op) {
        setCrosshairOperation(op, true);
    }

}
