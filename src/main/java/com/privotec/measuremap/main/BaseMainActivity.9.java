package com.privotec.measuremap.main;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeScaleBar;
import com.privotec.measuremap.custom.AwesomeSegmentedGroup;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.custom.ToolbarImageButton;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeCardView;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;

@TargetApi(12)
public abstract class BaseMainActivity extends BaseActivity implements
        ActivityAppCommunicator, Switch.OnCheckedChangeListener,
        View.OnClickListener, View.OnLongClickListener,
        ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
        LoaderManager.LoaderCallbacks<Cursor>,
        ActivitySearchDropdownCommunicator, AwesomeSlidingPanelLayout.OnPanelSlideListener,
        GoogleMap.OnCameraChangeListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, DrawerLayout.DrawerListener,
        NavigationView.OnNavigationItemSelectedListener {

    private AwesomeMapFragment mMapFragment;
    @Bind(R.id.main_map_type_srg) AwesomeSegmentedGroup mMapTypeGroup;
    @Bind(R.id.scale_bar) AwesomeScaleBar mScaleBar;
    @Bind(R.id.toolbar_bottom) AwesomeSlidingPanelLayout mToolbarBottom;
    @Bind(R.id.menu_ib) ToolbarImageButton ibMenu;
    @Bind(R.id.menu_search) ToolbarImageButton btnSearch;
    @Bind(R.id.menu_snapshot) ToolbarImageButton btnSnapshot;
    @Bind(R.id.menu_help) ToolbarImageButton ibHelp;
    @Bind(R.id.settings_ib) ToolbarImageButton ibSettings;
    @Bind(R.id.menu_polygons) ToolbarImageButton btnGeomentries;
    @Bind(R.id.toolbar_bottom_showhide_ib) ToolbarImageButton ibShowHide;
    @Bind(R.id.menu_undo) ToolbarImageButton btnUndo;
    @Bind(R.id.menu_redo) ToolbarImageButton btnRedo;
    @Bind(R.id.toolbar_bottom_map_extensions) ToolbarImageButton btnMapExtensions;
    @Bind(R.id.menu_clear_pins) ToolbarImageButton btnClearMap;
    @Bind(R.id.menu_lock_polygon) ToolbarImageButton btnLockPolygon;
    ToolbarImageButton ibExpandToolbar;
    @Bind(R.id.toolbar_top_rl) AwesomeCardView cvToolbarTop;
    @Bind(R.id.crosshair_rl) CrosshairRelativeLayout rlCrosshair;
    @Bind(R.id.menu_crosshair_mode) protected ToolbarImageButton btnCrosshairMode;
    @Bind(R.id.menu_my_location) ToolbarImageButton btnMyLocation;
    @Bind(R.id.map_provider_iv) ImageView ivMapProvider;
    protected SharedPreferences privatePrefs;
    MagicMenuPopupWindow mMagicMenuPopup;
    protected App app;

    /**
     * Splits the current polygon off the UI thread; needs exactly two points, the split line's
     * ends, as params[0] and params[1]. Always reports true, so onPostExecute runs its UI updates
     * after every split.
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
     * Asks before splitting along the two selected points. Every way out (cancel, no, yes) resets
     * crosshairOp to 0, clears the selection and removes the preview line, so no path leaves the
     * map half in split mode.
     */
    private void showSplitPolygonDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .setTitle(R.string.split_polygon)
                .setMessage(R.string.split_polygon_confirm)
                .setCancelOnTouchOutside(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mMapFragment.crosshairOp = 0;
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
                        mMapFragment.crosshairOp = 0;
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
                        // The checkpoint is recorded even when the split below is skipped for lack
                        // of a polygon or a second point.
                        addUndoCheckpoint();
                        if (app.mCurrentPolygon != null &&
                                mMapFragment.selectedPoint1 != null &&
                                mMapFragment.selectedPoint2 != null) {
                            playSound(R.raw.tick);
                            // The points are read into locals before cancelPointSelection nulls
                            // the fields; the task keeps these references. Both selected points
                            // must be AwesomePoint or the cast throws.
                            AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                            AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;
                            new SplitPolygonAsync().execute(p1, p2);
                        }
                        mMapFragment.crosshairOp = 0;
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
     * Each selection is deselected before its field is nulled, so its on-map highlight is cleared
     * too. Safe to call with nothing selected.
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
     * Rectangle tool: the first two taps (point counts 0 and 1) drop corners at the crosshair. Any
     * later tap saves the points and offers to lock the shape instead of adding a corner.
     */
    private void addRectangle() {
        // The checkpoint and the tick sound happen even when there is no current polygon.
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
     * Circle tool: the first tap on an empty polygon sets the centre and keeps it selected; the
     * next tap sets the radius from the crosshair position, clears the selection, saves and offers
     * to lock. An undo checkpoint is taken only when a polygon exists.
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

    private void showPinInfo() {
        AwesomeGeometry geo = getClosestGeometryToCrosshair();
        if (geo != null) {
            geo.showInfoWindow();
        }
    }

    @Override
    public LatLng getCrosshairCenter() {
        LatLng lng;
        if (app.mMap != null) {
            // Example: left 100, width 50, translationX 10 gives 100 + 25 + 10 = 135. The cast
            // truncates toward zero.
            int cx = (int)(rlCrosshair.getLeft() + rlCrosshair.getWidth() / 2.0 + rlCrosshair.getTranslationX());
            int cy = (int)(rlCrosshair.getTop() + rlCrosshair.getHeight() / 2.0 + rlCrosshair.getTranslationY());
            lng = app.mMap.getProjection().fromScreenLocation(new Point(cx, cy));
        } else {
            lng = new LatLng(0, 0);
        }
        return lng;
    }

    /**
     * Nearest vertex of the current polygon, by spherical distance in metres. Null when there is
     * no current polygon or it has no points; on a tie the first point wins, because the
     * comparison is strict.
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
     * Nearest point of any kind: vertices of every polygon, then spots, against one running
     * minimum. A spot replaces a vertex only when strictly closer. Null when there are neither.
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
     * Only locked polygons with a title label take part, measured at the label's position. Pins
     * are only the current polygon's vertices and are checked only while polygons exist. Spots are
     * checked last and win only when strictly closer.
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
     * Slides the crosshair back to the centre over 300 ms. updateCrosshairOnMove runs when the
     * animation ends, once the offset is back to zero and getCrosshairCenter reports the centre
     * again.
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

    @Override
    public void onTransparentToolbar(boolean enabled) {

        int dp2 = Utils.convertDipToPixels(app, 2);
        // The bottom toolbar's slidable view must be a CardView or the cast throws; it may be
        // null, hence the checks below.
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
        // Button tints depend on the same transparency setting, so they are refreshed here.
        updateToolbarButtonColors();
    }

    /**
     * White icons only when the toolbar is transparent over a normal or satellite map; otherwise
     * dark grey. ibExpandToolbar has no binding and must be assigned before this runs.
     */
    private void updateToolbarButtonColors() {

        int mapType = privatePrefs.getInt("map-type", GoogleMap.MAP_TYPE_NORMAL);
        int tintColor;

        if (privatePrefs.getBoolean("transparent-toolbar", false) &&
                (mapType == GoogleMap.MAP_TYPE_NORMAL || mapType == GoogleMap.MAP_TYPE_SATELLITE)){
            tintColor = Color.WHITE;
        } else {
            tintColor = Color.parseColor("#202020");
        }
        btnSearch.tintDrawable(tintColor);
        btnSnapshot.tintDrawable(tintColor);
        ibHelp.tintDrawable(tintColor);
        ibSettings.tintDrawable(tintColor);
        btnGeomentries.tintDrawable(tintColor);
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
     * Dark icon variants follow the same transparent-toolbar rule as the button tints, light ones
     * otherwise. Fused mode 2 takes precedence over whether my-location is enabled.
     */
    protected void updateLocationIcon() {

        int mapType = privatePrefs.getInt("map-type", GoogleMap.MAP_TYPE_NORMAL);

        if (privatePrefs.getBoolean("transparent-toolbar", false) &&
                (mapType == GoogleMap.MAP_TYPE_NORMAL || mapType == GoogleMap.MAP_TYPE_SATELLITE)){
            if (app.mMap != null) {
                int fusedMode = app.mMyFusedLocation.getMode();
                if (fusedMode == 2) {
                    btnMyLocation.setImageResource(R.drawable.ic_maps_navigation_dark);
                } else if (app.mMap.isMyLocationEnabled()) {
                    // With my-location enabled, a mode other than 0 or 1 leaves the current icon
                    // unchanged.
                    switch (fusedMode) {
                        case 0:
                            btnMyLocation.setImageResource(R.drawable.ic_my_location_on_dark);
                            break;
                        case 1:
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
                if (fusedMode == 2) {
                    btnMyLocation.setImageResource(R.drawable.ic_maps_navigation_light);
                } else if (app.mMap.isMyLocationEnabled()) {
                    switch (fusedMode) {
                        case 0:
                            btnMyLocation.setImageResource(R.drawable.ic_my_location_on_light);
                            break;
                        case 1:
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
     * Modes: 0 polygon, 1 line; any other value shows the spot icon.
     */
    private void updateCrosshairModeIcon() {
        if (mMapFragment.crosshairMode == 0) {
            btnCrosshairMode.setImageResource(R.drawable.ic_superf_light);
        } else if (mMapFragment.crosshairMode == 1) {
            btnCrosshairMode.setImageResource(R.drawable.ic_long_light);
        } else {
            btnCrosshairMode.setImageResource(R.drawable.ic_spot_light);
        }
    }

    private void updateCrosshairModeSettings() {
        if (mMapFragment.crosshairMode == 0) {
            btnCrosshairMode.setImageResource(R.drawable.ic_superf_light);
            showSnackBar(R.string.crosshair_mode_polygon);
        } else if (mMapFragment.crosshairMode == 1) {
            btnCrosshairMode.setImageResource(R.drawable.ic_long_light);
            showSnackBar(R.string.crosshair_mode_line);
        } else {
            btnCrosshairMode.setImageResource(R.drawable.ic_spot_light);
            showSnackBar(R.string.crosshair_mode_spot);
        }

        // shape tools are disabled in spot mode
        boolean enable = mMapFragment.crosshairMode != 2;
        mMagicMenuPopup.setItemEnabled(R.id.cop_insert, enable);
        mMagicMenuPopup.setItemEnabled(R.id.cop_rectangle, enable);
        mMagicMenuPopup.setItemEnabled(R.id.cop_circle, enable);
        mMagicMenuPopup.setItemEnabled(R.id.cop_pen, enable);
        mMagicMenuPopup.setTrackButtonEnabled(enable);
        mMagicMenuPopup.setPincisionEnabled(enable);
    }

    @Override
    public void onMyLocationEnabled(boolean enabled) {
        // Without a map nothing changes, including the button icon.
        if (app.mMap != null) {
            app.mMap.setMyLocationEnabled(enabled);
            if (btnMyLocation != null) {
                btnMyLocation.setImageResource(enabled ? R.drawable.btn_my_location_on : R.drawable.btn_my_location_off);
            }
        }
    }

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
        // The listener is detached so the check() below does not fire onCheckedChanged and feed
        // back into a map type change.
        mMapTypeGroup.setOnCheckedChangeListener(null);
        int mapType = privatePrefs.getInt("map-type", GoogleMap.MAP_TYPE_NORMAL);
        // Normal and satellite both select the satellite segment; every other type selects the map
        // segment.
        if (mapType == GoogleMap.MAP_TYPE_NORMAL || mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            mMapTypeGroup.check(R.id.btn_satellite);
        } else {
            mMapTypeGroup.check(R.id.btn_map);
        }
        updateMenuIcon();
        mMapTypeGroup.setOnCheckedChangeListener(this);
        updateToolbarButtonColors();
    }

    /**
     * 0 hides the provider badge. 1 to 11 each show their own icon. Any other value leaves the
     * badge's image and visibility as they were.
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
}
