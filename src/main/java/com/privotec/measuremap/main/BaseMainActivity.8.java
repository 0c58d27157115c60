package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeGeometriesList;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.fragments.SpotIconPicker;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.TextIconGenerator;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener, ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback, LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator, AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    protected App app;

    private AwesomeMapFragment mMapFragment;
    public Tutorials mTutorials;

    protected SharedPreferences privatePrefs;

    private int currentSpotIcon = 0;


    private Polygon initPreviewPolygon(List<LatLng> points, float strokeWidth) {
        mMapFragment.previewPolygon = app.mMap.addPolygon(new PolygonOptions()
                .zIndex(2147483647)
                .strokeColor(Color.GRAY)
                .fillColor(Color.argb(150, 80, 80, 80))
                .visible(true)
                .addAll(points)
                .clickable(false)
                .strokeWidth(strokeWidth));
        return mMapFragment.previewPolygon;
    }

    /**
     * This preview line starts from a single anchor point. It follows the "is-geodesic"
     * preference, which defaults to false.
     */
    private Polyline initPreviewPolyline(LatLng point) {
        mMapFragment.previewPolyline = app.mMap.addPolyline(new PolylineOptions()
                .add(point)
                .geodesic(privatePrefs.getBoolean("is-geodesic", false))
                .color(Color.GRAY)
                .zIndex(2147483647)
                .visible(true)
                .width(10));
        return mMapFragment.previewPolyline;
    }

    /**
     * This is the same preview line, built from a whole list of points.
     */
    private Polyline initPreviewPolyline(List<LatLng> points) {
        mMapFragment.previewPolyline = app.mMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .geodesic(privatePrefs.getBoolean("is-geodesic", false))
                .color(Color.GRAY)
                .zIndex(2147483647)
                .visible(true)
                .width(10));
        return mMapFragment.previewPolyline;
    }

    /**
     * Each overlay is removed from the map and its field nulled. The null checks make a call with
     * nothing shown a no-op.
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
     * Crosshair mode 2 places spots, so nothing is prepared there. A new polygon starts only when
     * none exists or the current one is locked. Otherwise points keep going into the open one.
     */
    protected void addShape(String title, LatLng startPoint) {
        if (mMapFragment.crosshairMode != 2) {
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
                    app.mCurrentPolygon = new AwesomePolygon(getCurrentShape(), -2);
                    // The new polygon is listed and counted before it has any points.
                    app.mGeometries.add(app.mCurrentPolygon);
                    app.incrementPolygonsCreated();
                }
            }
        }
    }

    // Maps the crosshair operation to a shape type: 6 -> 2, 7 -> 1, anything else -> 0
    protected int getCurrentShape() {
        return mMapFragment.crosshairOp == 6
                ? 2
                : (mMapFragment.crosshairOp == 7
                ? 1
                : 0);
    }

    public void addPointFromCrosshair() {
        LatLng point = getCrosshairCenter();
        addPolygonPoint(point);
    }

    /**
     * A null last fix from the fused provider ends the call silently. The location-off message
     * takes precedence over map-not-created when both apply.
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
     * Any preview is cleared first. In crosshair mode 2 the point becomes a spot through a dialog.
     * Otherwise it is appended to the current polygon, and a new polygon is opened if needed.
     */
    @Override
    public void addPolygonPoint(LatLng point) {
        if (app.mMap != null) {
            clearPreview();
            if (mMapFragment.crosshairMode == 2) {
                addSpot(point);
            } else {
                addShape();
                int maxPoints = -1;
                if (maxPoints != -1 && app.mCurrentPolygon.getPointsCount() >= maxPoints) {
                    showBuyMeasureMapDialog();
                    return;
                }
                // The checkpoint is taken before the point is added, so undo returns the polygon
                // to its state without it.
                addUndoCheckpoint();
                playSound(R.raw.tick);
                app.mCurrentPolygon.addPoint(point);
                app.incrementPointsCreated();
                updatePolygonMeasuresBox();
            }
        }
    }

    /**
     * The spot is built only when Create is pressed, and Cancel leaves the geometry list
     * unchanged. The icon starts from the "default-spot-icon" preference (default 0).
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
                        // Picking an icon also stores it as the default, so the next spot dialog
                        // opens with it.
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
                        // The list may not exist yet if no shape has been drawn.
                        if (app.mGeometries == null) {
                            app.mGeometries = new AwesomeGeometriesList();
                        }
                        Spot spot = new Spot(app, point);
                        if (title.getText().length() > 0) {
                            spot.name = title.getText().toString();
                        } else {
                            // An untitled spot is numbered from the spot count taken before it is
                            // added. With three spots already in the list, the new one gets the
                            // "spot" string followed by "-3".
                            spot.name = getString(R.string.spot) + "-" + app.mGeometries.getSpotsCount();
                        }
                        spot.descriptionText = description.getText().toString();
                        spot.setSpotIcon(currentSpotIcon);
                        // The one switch controls both the description and the name label.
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
        // Opening a spot dialog during step 2 of tutorial 0 ends that tutorial. This runs once the
        // dialog is shown, not when Create is pressed.
        if (mTutorials.hasTutorial()) {
            if (mTutorials.getCurrentStep() == 2 && mTutorials.getCurrentTutorial() == 0) {
                mTutorials.cancelTutorial();
            }
        }
    }

    /**
     * Label alpha and text size come from preferences, with defaults of 200 and 15.
     */
    public Marker addLabelToPosition(String text, LatLng point, int style, boolean draggable) {
        TextIconGenerator label = new TextIconGenerator(this);
        label.setStyle(style);
        label.setAlpha(privatePrefs.getInt("description-alpha", 200));
        label.setTextSize(privatePrefs.getInt("description-size", 15));
        return addLabelToPosition(text, point, label, draggable);
    }

    /**
     * This returns null while the map is not ready.
     */
    public Marker addLabelToPosition(String text, LatLng point, TextIconGenerator style, boolean draggable) {
        return app.mMap != null ? app.mMap.addMarker(new MarkerOptions()
                .position(point)
                .draggable(draggable)
                .title(text)
                .icon(BitmapDescriptorFactory.fromBitmap(style.makeIcon(text)))) : null;
    }

    /**
     * The guard only looks at the current polygon's points. The geometry removed is whatever
     * getClosestGeometryToCrosshair returns.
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
        switch (geo.getType()) {
            case 0:
                // The checkpoint comes before removal, so undo brings the point back.
                addUndoCheckpoint();
                playSound(R.raw.zap);
                app.mCurrentPolygon.removePoint((AwesomePoint) geo);
                updatePolygonMeasuresBox();
                break;
            case 1:
                // A label stands for its owning polygon, which is removed only after confirmation.
                // A label with no parent is ignored.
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
                // The spot's own remove() runs even when there is no geometry list.
                spot.remove();
                playSound(R.raw.zap);
                break;
            case 3:
                final AwesomePolygon poly = (AwesomePolygon) geo;
                showDeletePolygonDialog(poly);
                break;
            default:
                break;
        }
    }

    /**
     * Removal happens only on Yes. No and a touch outside close the dialog without any change.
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
     * This is a two-call action held in selectedGeometry. The first call selects the base point
     * nearest the crosshair. The second moves that selection to the crosshair centre and clears
     * it.
     */
    private void movePoint() {
        if (mMapFragment.previewPolygon != null) {
            mMapFragment.previewPolygon.remove();
            mMapFragment.previewPolygon = null;
        }
        if (mMapFragment.selectedGeometry == null) {
            // A point on a locked polygon stands for the whole polygon. The polygon is highlighted
            // and a gray preview copy is drawn where it is now. The tapped point is shown even if
            // pins are hidden, and it is hidden again after the move.
            AwesomeGeometry selectedGeo = mMapFragment.selectedGeometry = getClosestBasePointToCrosshair();
            if (selectedGeo != null) {
                if (selectedGeo.getType() == 0) {
                    AwesomePoint ap = (AwesomePoint) selectedGeo;
                    AwesomePolygon poly = ap.getParent();
                    if (poly != null && poly.isLocked) {
                        poly.setSelected(true);
                        if (poly.getShape() == 1) {
                            // For shape 1 the selection becomes the polygon's first point, so the
                            // move is measured from that point rather than the tapped one.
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
                            // In an unlocked polygon only this vertex moves. A locked polygon is
                            // shifted by the offset from the point's position to toPos, then
                            // checked for containment.
                            poly.movePoint(ap, toPos, true);
                        } else {
                            poly.move(ap, ap.getPosition(), toPos, true);
                            checkIfPolygonContained(poly, true);
                        }
                    }
                    addUndoCheckpoint();
                    updatePolygonMeasuresBox();
                    break;
                // Spots move without an undo checkpoint or a measures update.
                case 2:
                    Spot spot = (Spot) mMapFragment.selectedGeometry;
                    spot.move(toPos, true);
                    break;
            }
            if (selectedGeo.getType() == 0) {
                AwesomePoint point = (AwesomePoint) selectedGeo;
                AwesomePolygon poly = point.getParent();
                // This restores the hidden state of a pin made visible during selection, for
                // locked polygons that don't show pins.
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
     * This is a three-call sequence that needs at least two points. The first call picks the point
     * nearest the crosshair, the second picks a neighbour of it, and the third inserts the
     * crosshair centre between the two.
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
                    // The second tap only sets the direction. The tapped point is swapped for p1's
                    // neighbour on that side: next if its index is higher, prev otherwise. With p1
                    // at index 2 and a tap on the point at index 5, the pair becomes p1 and
                    // p1.next.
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
                    // The insert is anchored on whichever selected point has the higher index. The
                    // new point lands between the pair whichever order they were tapped in.
                    app.mCurrentPolygon.insertPoint(getCrosshairCenter(), p2.getIndex() > p1.getIndex() ? p2 : p1);
                    app.incrementPointsCreated();
                }

                // Both selections are cleared on the third call even when no point was inserted,
                // so the next call starts over.
                mMapFragment.selectedPoint1.setSelected(false);
                mMapFragment.selectedPoint2.setSelected(false);
                mMapFragment.selectedPoint1 = null;
                mMapFragment.selectedPoint2 = null;
            }
            // This runs after every call, including the two selection-only calls.
            updatePolygonMeasuresBox();
        } else {
            showSnackBar(Utils.getColoredString(getString(R.string.cannot_insert_point), "#f44444"));
        }
    }

    /**
     * Splitting needs a current polygon with at least four points. The first call selects the
     * nearest point and starts a gray preview line at it.
     */
    private void splitPolygon() {
        if (app.mCurrentPolygon == null) {
            showSnackBar(Utils.getColoredString(getString(R.string.split_poly_min_points), "#f44444"));
        } else if (app.mCurrentPolygon.points == null || app.mCurrentPolygon.points.size() < 4) {
            showSnackBar(Utils.getColoredString(getString(R.string.unlocked_polygon_required), "#f44444"));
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
            } else if (mMapFragment.selectedPoint2 != null) {
                AwesomePoint p1 = (AwesomePoint) mMapFragment.selectedPoint1;
                AwesomePoint p2 = (AwesomePoint) mMapFragment.selectedPoint2;
                // The same point or a direct neighbour is rejected, because a cut between them
                // would follow an existing edge. Only the second point is cleared, so the first
                // stays selected for another try.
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
}
