package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import java.util.ArrayList;

/**
 * This base activity tracks the map crosshair: live previews while it moves, the distance and
 * heading readout, and tap handling for each crosshair operation.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener,
        ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback, LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator,
        AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    @Bind(R.id.crosshair_rl) CrosshairRelativeLayout rlCrosshair;
    /**
     * Shows the distance from the reference point to the crosshair.
     */
    @Bind(R.id.crosshair_distance) TextView crosshairTitle;
    /**
     * Shows the heading in degrees from the reference point to the crosshair.
     */
    @Bind(R.id.crosshair_angle) TextView crosshairSubtitle;

    protected App app;
    private boolean needPlaceUpdate = true;
    private boolean isSlideMeTap;
    private boolean mSpenDetached = false;
    private AwesomeMapFragment mMapFragment;
    /**
     * This gates every preview. It starts out false.
     */
    private boolean mPreviewEnabled;

    private void updateCrosshairOnMove(LatLng crosshairPos, boolean force) {
        boolean crosshairOnScreen = rlCrosshair.getVisibility() == View.VISIBLE;

        // Crosshair moves are ignored while the crosshair is hidden, unless force is set.
        if (force || crosshairOnScreen) {
            AwesomePolygon currentPoly = this.app.mCurrentPolygon;

            // free drawing: once started, the polygon follows the crosshair
            if (mMapFragment.crosshairOp == 10) {
                // Once free drawing has started, every crosshair move appends a point. Pins,
                // distances and updates stay off so the trace does not redraw labels for each
                // point. currentPoly was read before addShape(), so nothing is appended while it
                // is still null.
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
                    case 0:
                    case 1:
                        updateCrosshair(crosshairPos);

                        if (currentPoly != null) {
                            // pincision mode 1 keeps the last segment's length fixed, mode 2 its heading
                            if (mMapFragment.pincisionMode == 1) {
                                // Pincision mode 1 keeps the last segment's length fixed. The last
                                // point is placed pincisionFixedValue metres from its predecessor,
                                // pointing toward the crosshair. For example, with a fixed value
                                // of 10 and the crosshair 25 m away at 45°, the point lands 10 m
                                // out at 45°. This relies on the last point having a non-null
                                // prev.
                                if (currentPoly.getLastPoint() != null) {
                                    AwesomePoint ap = currentPoly.getLastPoint();
                                    LatLng penLast = ap.prev.getPosition();
                                    double heading = SphericalUtil.computeHeading360(penLast, crosshairPos);
                                    LatLng newPos = SphericalUtil.computeOffset(penLast, mMapFragment.pincisionFixedValue, heading);
                                    currentPoly.movePoint(ap, newPos, false);
                                }
                            } else if (mMapFragment.pincisionMode == 2) {
                                // Pincision mode 2 keeps the heading fixed at pincisionFixedValue
                                // degrees. The distance follows the crosshair. With a fixed value
                                // of 90 and the crosshair 40 m from the predecessor, the last
                                // point lands 40 m due east of it.
                                if (currentPoly.getLastPoint() != null) {
                                    AwesomePoint ap = currentPoly.getLastPoint();
                                    LatLng penLast = ap.prev.getPosition();
                                    double distance = SphericalUtil.computeDistanceBetween(penLast, crosshairPos);
                                    LatLng newPos = SphericalUtil.computeOffset(penLast, distance, mMapFragment.pincisionFixedValue);
                                    currentPoly.movePoint(ap, newPos, false);
                                }
                            } else {
                                switch (mMapFragment.crosshairOp) {
                                    case 0:
                                        showAddPreview(currentPoly, crosshairPos);
                                        break;
                                    case 3:
                                        showInsertPreview(currentPoly, crosshairPos);
                                        break;
                                    case 4:
                                        showMovePreview(currentPoly, crosshairPos);
                                        break;
                                    case 6: {
                                        int pCount = currentPoly.getPointsCount();
                                        // A rectangle preview needs a two-point first edge, p1 to
                                        // p2, on a shape of type 2. The crosshair only sets the
                                        // far side, from which the third and fourth corners are
                                        // derived.
                                        if (currentPoly.points != null && pCount > 1 && currentPoly.getShape() == 2) {
                                            AwesomePoint first = currentPoly.points.getFirst();
                                            LatLng p1 = first.getPosition();
                                            LatLng p2 = first.next.getPosition();
                                            LatLng p3 = crosshairPos;
                                            LatLng trdPoint = SphericalUtil.compute3rdPointInRectangle(p1, p2, p3);
                                            LatLng frthPoint = Utils.computeFourthRectanglePoint(p1, p2, trdPoint);

                                            // This counts the two corners that setRectanglePoints
                                            // is about to add, taking the point count from 2 to 4.
                                            // Later moves see a count of 4, so the increment
                                            // happens only once per rectangle.
                                            if (pCount == 2)
                                                app.incrementPointsCreated(2);
                                            currentPoly.setRectanglePoints(p1, p2, trdPoint, frthPoint);
                                        }
                                        break;
                                    }
                                    case 7:
                                        if (currentPoly.getPointsCount() > 0 && currentPoly.getShape() == 1) {
                                            currentPoly.setCircleRadius(crosshairPos);
                                        }
                                        break;
                                    case 9: {
                                        AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                                        if (currentPoly.getPointsCount() > 0 && p1 != null) {
                                            AwesomePoint p2 = getClosestPointToCrosshair();

                                            // A split line must end at a vertex that is neither p1
                                            // itself nor one of its two neighbours. Otherwise the
                                            // preview line would collapse or lie on an existing
                                            // edge.
                                            if (p2 != null && p2 != p1 && p2 != p1.next &&
                                                    p2 != p1.prev) {
                                                mMapFragment.selectedPoint2 = p2;
                                                ArrayList<LatLng> ps = new ArrayList<>();
                                                ps.add(p1.getPosition());
                                                ps.add(p2.getPosition());

                                                mMapFragment.previewPolyline.setPoints(ps);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (mMapFragment.crosshairOp == 4 &&
                                mMapFragment.pincisionMode != 2 &&
                                mMapFragment.pincisionMode != 1) {
                            Logger.i("MainActivity", "showMovePreview - 1");
                            showMovePreview(currentPoly, crosshairPos);
                        }

                        break;
                    // Mode 2 only refreshes the readout from the screen centre and draws no
                    // preview.
                    case 2:
                        updateCrosshair();
                        break;
                }
            }
        }
    }

    private void showAddPreview(AwesomePolygon currentPoly, LatLng crosshairPos) {
        if (mPreviewEnabled && currentPoly.getPointsCount() > 0) {
            AwesomePoint lastPoint = currentPoly.getLastPoint();

            // On first creation the line starts from the last point only. The segment to the
            // crosshair appears from the next move on.
            if (mMapFragment.previewPolyline == null) {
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
                // The preview pin is reused across operations. It is re-marked as unsaved and
                // relinked on every move, because the last point may have changed since it was
                // created.
                mMapFragment.previewPin.disableSaveToDB();
                mMapFragment.previewPin.prev = lastPoint;
                mMapFragment.previewPin.move(crosshairPos, false);
            }
        }
    }

    private void showInsertPreview(AwesomePolygon currentPoly, LatLng crosshairPos) {
        // Nothing is shown until both neighbour points are selected and previews are enabled.
        if (mPreviewEnabled && currentPoly.getPointsCount() > 0 && mMapFragment.selectedPoint1 != null &&
                mMapFragment.selectedPoint2 != null) {
            AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
            AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;

            // The preview runs p1, crosshair, p2, showing the edge that the inserted point would
            // split.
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

    private void showMovePreview(AwesomePolygon currentPoly, LatLng crosshairPos) {
        Logger.i("MainActivity", "showMovePreview - 2");
        if (mPreviewEnabled && mMapFragment.selectedGeometry != null &&
                mMapFragment.selectedGeometry.getType() == 0) {
            AwesomePoint sp = (AwesomePoint) mMapFragment.selectedGeometry;
            AwesomePolygon poly = sp.getParent();
            // A locked polygon previews as a whole polygon, using precalculateMove with the old
            // and new positions of the selected point. An unlocked one previews only the edges
            // touching the moved point.
            if (poly.isLocked && poly.getPointsCount() > 0) {
                Logger.i("MainActivity", "showMovePreview - 3");
                Polygon pPoly = mMapFragment.previewPolygon;
                if (pPoly == null)
                    initPreviewPolygon(poly.precalculateMove(sp, sp.getPosition(), crosshairPos), poly.getStrokeWidth());
                else
                    pPoly.setPoints(poly.precalculateMove(sp, sp.getPosition(), crosshairPos));
            } else if (poly.getPointsCount() > 0) {
                AwesomePoint lastPoint = currentPoly.getLastPoint();
                AwesomePoint firstPoint = currentPoly.getFirstPoint();
                ArrayList<LatLng> polyPoints = new ArrayList<>();
                boolean isLastPoint = sp.equals(lastPoint);
                boolean isFirstPoint = sp.equals(firstPoint);

                // The first point has no previous edge and the last point has no next edge. Only
                // the existing neighbours are joined to the crosshair.
                if (isLastPoint) {
                    Logger.i("MainActivity", "Last Point here");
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

    private void updateCrosshair() {
        updateCrosshair(getCrosshairCenter());
    }

    private void updateCrosshair(LatLng crossPoint) {
        AwesomePolygon currentPoly = this.app.mCurrentPolygon;
        int crosshairOp = mMapFragment.crosshairOp;

        // The distance and heading readout is hidden when there is no map or no points. It is also
        // hidden in remove (5) and pin-info (8) operations. For insert (3) it stays hidden until
        // both neighbours are chosen, and for move (4) until something is selected.
        if (this.app.mMap == null || currentPoly == null ||
                currentPoly.points == null || currentPoly.points.size() <= 0 ||
                crosshairOp == 5 || crosshairOp == 8 ||
                (crosshairOp == 3 &&
                        (mMapFragment.selectedPoint1 == null || mMapFragment.selectedPoint2 == null)) ||
                (crosshairOp == 4 && mMapFragment.selectedGeometry == null)) {

            crosshairTitle.setVisibility(View.GONE);
            crosshairSubtitle.setVisibility(View.GONE);
        } else {
            LatLng lastPoint = null;
            double distance = -1, heading = -1;

            // For a circle (shape 1), the readout measures from the centre, so the distance is the
            // radius under the crosshair.
            if (currentPoly.getShape() == 1) {
                lastPoint = currentPoly.getCircleCenter();
                distance = SphericalUtil.computeDistanceBetween(lastPoint, crossPoint);
                heading = SphericalUtil.computeHeading360(lastPoint, crossPoint);
            } else {
                if (mMapFragment.pincisionMode == 1) {
                    if (currentPoly.getLastPoint() != null) {
                        AwesomePoint ap = currentPoly.getLastPoint();
                        lastPoint = ap.prev.getPosition();
                        // In mode 1 the fixed length is shown instead of the crosshair distance,
                        // matching where the point is actually placed.
                        distance = mMapFragment.pincisionFixedValue;
                        heading = SphericalUtil.computeHeading360(lastPoint, crossPoint);
                    }
                } else if (mMapFragment.pincisionMode == 2) {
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

            // The value -1 marks a distance or heading left uncomputed, for example in a pincision
            // mode with no last point. In that case the readout is hidden rather than showing
            // stale values.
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

        // Types 0 and 2 are points and polygons. Only these go to the geometry handler.
        if (item != null && (item.getType() == 0 || item.getType() == 2)) {
            markerProcessed = handleGeometryClick((AwesomeGeometry) item);
        }

        if (!markerProcessed && snippet != null) {
            // Labels are recognised by their snippet prefix, not by type.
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

            // Labels (type 1) are never handled here, so the caller can route them elsewhere.
            if (gtype != 1) {
                switch (mMapFragment.crosshairOp) {
                    // Insert selects two adjacent points. Tapping a selected point deselects it. A
                    // non-adjacent second point is rejected with a hint, and any earlier second
                    // point has already been deselected.
                    case 3:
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

                        // In insert and remove operations the tap is consumed even if nothing was
                        // selected. For any operation not listed, the method returns false.
                        geoProcessed = true;
                        break;
                    case 5:
                        removeGeometry(geo);
                        geoProcessed = true;
                        break;
                    case 4:
                        // Move toggles the selection. Selecting another geometry first deselects
                        // the previous one, so at most one stays selected.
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
        // Only taps on the crosshair pin or the slide-me control act here. isSlideMeTap is reset
        // so one tap runs at most one operation.
        if ((mMapFragment.isCrosshairPinTap || isSlideMeTap)) {
            isSlideMeTap = false;
            // The preview is cleared before the operation, so the unsaved preview pin and line do
            // not linger beside the committed result.
            clearPreview();
            if (mMapFragment.crosshairOp == 10) {
                // The first tap starts free drawing and adds the first point. Further taps do
                // nothing unless mSpenDetached is set, because later points come from crosshair
                // moves.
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
                // A tap in a pincision mode only leaves that mode. The point was already moved
                // during crosshair moves, so what remains is to recluster and refresh the
                // measures.
                if (mMapFragment.pincisionMode == 1 ||
                        mMapFragment.pincisionMode == 2) {
                    mMapFragment.pincisionMode = 0;
                    playSound(R.raw.tick);

                    this.app.cluster();
                    updatePolygonMeasuresBox();
                } else {
                    switch (mMapFragment.crosshairOp) {
                        // addShape() precedes the point, rectangle and circle operations so they
                        // have a polygon to add to. Move, insert, remove and split work on
                        // existing geometry only.
                        case 0:
                            addShape();
                            addPointFromCrosshair();
                            break;
                        case 5:
                            removePointFromCrosshair();
                            break;
                        case 6:
                            addShape();
                            addRectangle();
                            break;
                        case 7:
                            addShape();
                            addCircle();
                            break;
                        case 4:
                            movePoint();
                            break;
                        case 3:
                            insertPoint();
                            break;
                        case 9:
                            splitPolygon();
                            break;
                        case 8:
                            showPinInfo();
                            break;
                    }
                }
            }
        }

        // This runs on every call, including when the tap was not a crosshair tap.
        updateHelpText();
    }

}
