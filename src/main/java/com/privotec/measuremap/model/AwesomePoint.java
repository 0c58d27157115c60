package com.privotec.measuremap.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.AwesomeTables.Points;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * A vertex of a polygon and a node of its AwesomePointsList (prev and next are the list links).
 * Its distance label shows the length of the edge from prev to this point; the first point has
 * none.
 */
public class AwesomePoint extends BasePoint {
    public static final String SNIPPET = "isPolygonPoint";

    public AwesomePolygon parent;
    public AwesomePoint prev;
    public AwesomePoint next;
    public Label distanceLabel;
    private boolean canSave = true;

    public AwesomePoint(AwesomePolygon parent, LatLng position) {
        this(parent, NO_ID, position.latitude, position.longitude, 0);
    }

    public AwesomePoint(AwesomePolygon parent, LatLng position, double altitude) {
        this(parent, NO_ID, position.latitude, position.longitude, altitude);
    }

    public AwesomePoint(AwesomePolygon parent, int id, double latitude, double longitude, double altitude) {
        super(App.getInstance(), id, latitude, longitude, altitude, "", true, true);
        this.parent = parent;
    }

    /**
     * The point row with that id, with its polygon as parent when that polygon is in memory;
     * null when there is no such row.
     */
    public static AwesomePoint getPointFromDB(App app, int id) {
        Cursor c = null;
        try {
            c = app.getContentResolver().query(Points.getPointContentUri(id), AwesomeTables.STAR, null, null, null);
            if (c != null && c.moveToFirst()) {
                AwesomePoint p = new AwesomePoint(app.getPolygonById(c.getInt(Points.INDEX_POLYGON_ID)), id,
                        c.getDouble(Points.INDEX_LAT), c.getDouble(Points.INDEX_LONG), c.getDouble(Points.INDEX_ALT));
                p.loadFromCursor(c);
                return p;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public AwesomePolygon getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getName() {
        return descriptionText;
    }

    @Override
    protected String getSnippet() {
        return SNIPPET;
    }

    public boolean equalsPosition(AwesomePoint point) {
        return point != null && latitude == point.latitude && longitude == point.longitude;
    }

    /**
     * A copy with a new id, same parent and the same position and texts; not created.
     */
    @Override
    public AwesomePoint deepClone() {
        AwesomePoint p = new AwesomePoint(parent, NO_ID, latitude, longitude, altitude);
        p.descriptionText = descriptionText;
        p.showDescription = showDescription;
        p.showInReport = showInReport;
        p.address = address;
        return p;
    }

    /**
     * Pins: selected blue, first green, last purple, the others red.
     */
    @Override
    protected BitmapDescriptor generateIcon() {
        int key = BitmapHolder.KEY_PIN_RED;
        if (isSelected) {
            key = BitmapHolder.KEY_PIN_BLUE;
        } else if (parent != null && this == parent.getFirstPoint()) {
            key = BitmapHolder.KEY_PIN_GREEN;
        } else if (parent != null && this == parent.getLastPoint()) {
            key = BitmapHolder.KEY_PIN_PURPLE;
        }
        return BitmapHolder.getBitmap(key);
    }

    /**
     * Angle in degrees (0 to 180) between the edges to prev and to next.
     */
    public double getAngle() {
        if (prev == null || next == null || prev == this || next == this) {
            return 0;
        }
        LatLng pos = getPosition();
        double angle = Math.abs(SphericalUtil.computeHeading360(pos, prev.getPosition())
                - SphericalUtil.computeHeading360(pos, next.getPosition()));
        return angle > 180 ? 360 - angle : angle;
    }

    private boolean hasDistanceLabel() {
        return prev != null && prev != this && parent != null && this != parent.getFirstPoint();
    }

    /**
     * Builds, moves and retitles the label of the edge from prev, or drops it when this point has
     * no such edge.
     */
    public void updateDistanceLabel() {
        if (hasDistanceLabel()) {
            if (distanceLabel == null) {
                distanceLabel = parent.createDistanceLabel(prev.latitude, prev.longitude, latitude, longitude);
                distanceLabel.create();
            } else {
                double distance = SphericalUtil.computeDistanceBetween(prev.latitude, prev.longitude, latitude, longitude);
                distanceLabel.setPosition(SphericalUtil.computeMidPoint(prev.latitude, prev.longitude, latitude, longitude));
                distanceLabel.setTitle(app.getIntermediateDistanceString((float) distance));
            }
        } else if (distanceLabel != null) {
            distanceLabel.remove();
            distanceLabel = null;
        }
    }

    /**
     * Rewrites the distance in the current units.
     */
    public void updateDistanceLabelMeasure() {
        updateDistanceLabel();
    }

    public void setDistanceVisible(boolean show) {
        if (distanceLabel == null && show) {
            updateDistanceLabel();
        }
        if (distanceLabel != null) {
            distanceLabel.setVisible(show);
        }
    }

    @Override
    public void create(boolean makeIcon, boolean save, boolean addUndoCheckpoint) {
        super.create(makeIcon, save, addUndoCheckpoint);
        updateDistanceLabel();
    }

    @Override
    public void remove() {
        if (distanceLabel != null) {
            distanceLabel.remove();
            distanceLabel = null;
        }
        super.remove();
    }

    /**
     * The edges touching this point change with it, so both distance labels follow.
     */
    @Override
    public void move(LatLng to, boolean shouldUpdateAltitude, boolean addUndoCheckpoint) {
        super.move(to, shouldUpdateAltitude, addUndoCheckpoint);
        updateDistanceLabel();
        if (next != null && next != this) {
            next.updateDistanceLabel();
        }
    }

    @Override
    public void loadFromDB() {
        Cursor c = null;
        try {
            c = app.getContentResolver().query(Points.getPointContentUri(id), AwesomeTables.STAR, null, null, null);
            if (c != null && c.moveToFirst()) {
                loadFromCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads a points row. Nothing is written back while loading. A point already in its polygon
     * keeps its list index and moves through the polygon, so the outline follows.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        boolean couldSave = canSave;
        canSave = false;
        id = c.getInt(Points.INDEX_POINT_ID);
        boolean inParent = parent != null && parent.getPointById(id) == this;
        if (!inParent) {
            index = c.getInt(Points.INDEX_INDEX);
        }
        altitude = c.getDouble(Points.INDEX_ALT);
        LatLng position = new LatLng(c.getDouble(Points.INDEX_LAT), c.getDouble(Points.INDEX_LONG));
        if (!equals(position)) {
            if (inParent) {
                parent.movePoint(this, position, false);
            } else {
                move(position, false, false);
            }
        }
        setDescription(c.getString(Points.INDEX_DESCRIPTION), true);
        setDescriptionLabelPosition(c.getDouble(Points.INDEX_DESC_LAT), c.getDouble(Points.INDEX_DESC_LONG));
        showInReport = c.getInt(Points.INDEX_SHOW_IN_REPORT) == 1;
        setDescriptionVisible(c.getInt(Points.INDEX_SHOW_DESC) == 1);
        canSave = couldSave;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        LatLng descPosition = getDescriptionPosition();
        cv.put(Points.KEY_POLYGON_ID, parent != null ? parent.getId() : -1);
        cv.put(Points.KEY_POINT_ID, id);
        cv.put(Points.KEY_INDEX, index);
        cv.put(Points.KEY_LAT, latitude);
        cv.put(Points.KEY_LONG, longitude);
        cv.put(Points.KEY_ALT, altitude);
        cv.put(Points.KEY_DESCRIPTION, descriptionText);
        cv.put(Points.KEY_DESC_LAT, descPosition.latitude);
        cv.put(Points.KEY_DESC_LONG, descPosition.longitude);
        cv.put(Points.KEY_SHOW_DESC, showDescription);
        cv.put(Points.KEY_SHOW_IN_REPORT, showInReport);
        return cv;
    }

    @Override
    public void enableSaveToDB() {
        canSave = true;
    }

    @Override
    public void disableSaveToDB() {
        canSave = false;
    }

    @Override
    public boolean saveToDB() {
        return saveToDB(true);
    }

    /**
     * Same rules as a spot: only a created (or hidden) point with saving on is written, as an
     * update or, when no row matched, an insert.
     */
    @Override
    public boolean saveToDB(boolean addUndoCheckpoint) {
        if ((isCreated || !isVisible()) && canSave) {
            app.onSavingChanges();
            if (addUndoCheckpoint) {
                app.precommitChanged();
            } else {
                AwesomeTables.TriggerControl.disableTriggers(app);
            }
            ContentValues cv = toContentValues(null);
            ContentResolver cr = app.getContentResolver();
            Uri uri = Points.getPointContentUri(id);
            if (cr.update(uri, cv, null, null) == 0) {
                cr.insert(Points.CONTENT_URI, cv);
            }
            if (!addUndoCheckpoint) {
                AwesomeTables.TriggerControl.enableTriggers(app);
            }
            app.onChangesSaved();
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteFromDB() {
        return canSave && app.getContentResolver().delete(Points.getPointContentUri(id), null, null) > 0;
    }
}
