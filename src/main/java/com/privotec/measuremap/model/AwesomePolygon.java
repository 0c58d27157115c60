/*
 * Models one shape drawn on a map, which is a free polygon, a circle given by a center and a
 * radius point, or a four-corner rectangle, and keeps three views of it in step: the AwesomePoint
 * list with its markers, the map Polygon plus its outline Path, and a row in the polygons content
 * provider. Editing methods (add, insert, move, remove, split) change the point list first and
 * then call update, which posts the points to the map through a main-looper handler, recomputes
 * area and perimeter, and rewrites the title label. Holes and buffers tie polygons together
 * through parent, parentId, holes and buffers, found by scanning app.mGeometries with
 * point-in-polygon tests. Writes are gated by canSave and recomputation by canUpdate, which
 * callers switch off around batches of changes and back on before one final update.
 */
package com.privotec.measuremap.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.privotec.measuremap.custom.AwesomePointsList;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.AltitudeGetter;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.ui.TextIconGenerator;
import com.shaji.android.custom.LatLngInterpolator;
import com.shaji.android.custom.MarkerAnimation;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.operation.buffer.BufferBuilder;
import com.vividsolutions.jts.operation.buffer.BufferParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AwesomePolygon extends AwesomeGeometry {
    private static final String TAG = "AwesomePolygon";

    public static final String DEF_HOLE_NAME = "Hole-";
    public static final String DEF_POLYGON_NAME = "Polygon-";
    public static final String DEF_CIRCLE_NAME = "Circle-";
    public static final String DEF_RECTANGLE_NAME = "Rectangle-";

    /**
     * Message codes for AwesomeHandler; each one tells the main thread which value to copy from
     * polygonOptions onto the live map Polygon. The numbers only need to be distinct switch keys,
     * so the gaps between them carry no meaning.
     */
    final static int MSG_CREATE_POLYGON = 0;
    final static int MSG_SET_POINTS = 3;
    final static int MSG_SET_POLYGON_VISIBILITY = 4;
    final static int MSG_SET_POLYGON_STROKE_WIDTH = 6;
    final static int MSG_SET_POLYGON_STROKE_COLOR = 7;
    final static int MSG_SET_POLYGON_FILL_COLOR = 8;
    final static int MSG_SET_POLYGON_GEODESIC = 12;
    final static int MSG_SET_POLYGON_HOLES = 13;
    final static int MSG_REFRESH_UI = 14;
    final static int MSG_REMOVE_POLYGON = 15;
    final static int MSG_CLEAR_POLYGON_HOLES = 16;

    /**
     * Passing NO_ID to the constructor makes it draw a fresh id from app.newGeoId instead of using
     * the argument.
     */
    public static final int NO_ID = -2;

    /**
     * The shape code decides how points is read: for polygons and rectangles each point is a
     * vertex, while a circle uses point 0 as its center and point 1 as a point on its edge, and
     * polygonOptions then holds a generated ring.
     */
    public static final int SHAPE_POLYGON = 0;
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_RECTANGLE = 2;

    public static final int DEF_STROKE_WIDTH = 10;

    /**
     * One static handler bound to the main looper serves every instance; each message carries its
     * polygon as obj, so map changes requested from any thread run on the main thread in the order
     * they were posted.
     */
    private static final AwesomeHandler handler = new AwesomeHandler();

    private int id;
    public String title = DEF_POLYGON_NAME;
    public String description = "";
    /**
     * polygonOptions holds what the map Polygon should show; setters change it first and then send
     * a message so the handler copies the value across. It is set to null by shallowRemove and
     * removePerm and rebuilt by initialize.
     */
    public PolygonOptions polygonOptions;
    public Polygon polygon;
    /**
     * Ordered vertices of the shape; a closed polygon repeats the first position as its last
     * point, which is what isClosed tests.
     */
    public AwesomePointsList points;
    public Label titleLabel;
    /**
     * A user-placed title position; while it is null, getLabelTitlePosition derives one from the
     * shape's center.
     */
    public LatLng titleLabelPosition;
    private TextIconGenerator pointDescriptionGenerator;
    private double perimeter;
    private double circleRadius;
    private ArrayList<Polyline> gridPolylines;

    private int bufferJoinStyle = BufferParameters.JOIN_ROUND;
    /**
     * Mitre limit handed to the JTS buffer builder when createBuffer builds a buffer around this
     * shape.
     */
    private double bufferMitreLimit = BufferParameters.DEFAULT_MITRE_LIMIT;

    /**
     * The real colours saved by setSelected while the shape is shown in gray, and put back when it
     * is deselected.
     */
    private int origFillColor;
    private int origStrokeColor;

    /**
     * Area net of the holes in polygonOptions, recomputed by updateArea and written to the
     * total_area column.
     */
    public double area;
    /**
     * When true, polygonOptions is made invisible so only the outline Path remains on the map.
     */
    public boolean noSurface;

    private int shape = SHAPE_POLYGON;

    /**
     * Set through setIsHole, but refreshHoles keeps it true only while another polygon still
     * contains this one.
     */
    public boolean isHole;
    /**
     * Draws the outline of polygons and rectangles, whose map Polygon is given stroke width 0, and
     * supplies their perimeter through updateLength. It is set to null by shallowRemove and
     * removePerm, and initialize makes a new one.
     */
    private Path path;

    public boolean showPins;
    /**
     * When false, pins stay hidden while the shape is unlocked for editing unless showPins is also
     * set.
     */
    public boolean showPinsWhenUnlocked = true;
    public boolean showDistances;
    public boolean showAreaMeasure;
    public boolean showPerimeterMeasure;
    private int descriptionTextSize = 15;
    private int descLabelAlpha;
    private int distancesTextSize = 14;
    private int distanceLabelAlpha;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;

    public boolean isBuffer = false;
    /**
     * parentId -1 means no parent; for a hole it is the enclosing polygon, for a buffer the shape
     * it was built around.
     */
    public int parentId = -1;
    public AwesomePolygon parent;
    public ArrayList<AwesomePolygon> holes;
    /**
     * Buffers built around this shape, keyed by the buffer's id, so removing this shape can make
     * each of them rescan its holes.
     */
    public HashMap<Integer, AwesomePolygon> buffers;
    public boolean isRemoved = false;
    /**
     * Held for the whole of refresh so two rebuilds of the same polygon cannot interleave their
     * removal and re-creation of map objects.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * When false, saveToDB and deleteFromDB do nothing and return false; loadFromCursor and batch
     * edits switch it off so setters do not write.
     */
    private boolean canSave = true;

    /**
     * When false, update, updateArea and updatePerimeter return at once; it lets several setters
     * run without recomputing on half-set state.
     */
    public boolean canUpdate = true;
    private boolean isSelected = false;
    private boolean wasPinsShown = false;

    public App app;
    private TextIconGenerator iconGenerator;
    private TextIconGenerator titleIconGenerator;

    public boolean isLocked = false;

    /**
     * Once true, setShape and setIsHole no longer replace the title with a numbered default name.
     */
    private boolean isTitleSet = false;

    /**
     * setShape runs before the preferences are read so the default title uses the current geometry
     * count; with three geometries the new one is titled Polygon-3. initialize must come last
     * because it copies fillColor, strokeColor and strokeWidth into polygonOptions and the new
     * Path.
     */
    public AwesomePolygon(int shape, int id) {
        app = App.getInstance();
        iconGenerator = new TextIconGenerator(app);
        titleIconGenerator = new TextIconGenerator(app);
        this.id = id == NO_ID ? app.newGeoId() :  id;
        setShape(shape);
        showAreaMeasure = true;
        showPerimeterMeasure = false;
        showPins = false;
        showDistances = app.privatePrefs.getBoolean("show-labels", true);
        descriptionTextSize = app.privatePrefs.getInt("description-size", 15);
        distancesTextSize = app.privatePrefs.getInt("distance-size", 14);
        descLabelAlpha = app.privatePrefs.getInt("description-alpha", 200);
        distanceLabelAlpha = app.privatePrefs.getInt("distance-alpha", 200);
        fillColor = app.privatePrefs.getInt("area-color", getDefaultFillColor(app));
        strokeWidth = app.privatePrefs.getInt("line-width", DEF_STROKE_WIDTH);
        strokeColor = app.privatePrefs.getInt("line-color", getDefaultStrokeColor());
        points = new AwesomePointsList();
        initialize();
    }

    public AwesomePolygon() {
        this(SHAPE_POLYGON, NO_ID);
    }

    /**
     * Keeps the theme colour's red, green and blue but forces alpha 127 of 255, so the fill is
     * about half transparent.
     */
    public static int getDefaultFillColor(App app) {
        int themeColor = app.themeColor;
        return Color.argb(127, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor));
    }

    public static int getDefaultStrokeColor() {
        return Color.parseColor("#f44444");
    }

    /**
     * Returns null when the cursor is null, has no row, or the query throws; the cursor is closed
     * in every case. maxPoints is passed unchanged to DatabaseManager.getPolygonFromCursor.
     */
    public static AwesomePolygon getPolygonFromDB(App app, int polyId, int maxPoints) {
        Uri uri = AwesomeTables.Polygons.getContentUri(polyId);
        Cursor c = null;
        try {
            c = app.getContentResolver().query(uri, AwesomeTables.STAR, null, null, null);
            if(c != null) {
                if(c.moveToFirst()) {
                    return DatabaseManager.getPolygonFromCursor(app, c, maxPoints);
                }
            }
        } catch(Exception ex) {
            // ignored
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return null;
    }

    @Override
    public AwesomePolygon deepClone() {
        return deepClone(true);
    }

    /**
     * The copy keeps the same id and shares the same polygonOptions object by reference. Points
     * are rebuilt with the copy as their parent and their old ids, skipping null entries, and
     * nothing is copied when retainPoints is false. Holes, buffers, parent, path, circleRadius,
     * showPinsWhenUnlocked and titleLabelPosition are not assigned, so the copy keeps its own
     * values from the constructor.
     */
    public AwesomePolygon deepClone(boolean retainPoints) {
        AwesomePolygon pi = new AwesomePolygon(shape, id);
        pi.title = title;
        pi.description = description;
        pi.polygonOptions = polygonOptions;
        pi.isLocked = isLocked;
        pi.isHole = isHole;
        pi.setShape(shape);
        pi.showPins = showPins;
        pi.noSurface = noSurface;
        pi.fillColor = fillColor;
        pi.strokeColor = strokeColor;
        pi.strokeWidth = strokeWidth;
        pi.showDistances = showDistances;
        pi.showAreaMeasure = showAreaMeasure;
        pi.descriptionTextSize = descriptionTextSize;
        pi.distancesTextSize = distancesTextSize;
        pi.distanceLabelAlpha = distanceLabelAlpha;
        pi.descLabelAlpha = descLabelAlpha;
        pi.showPerimeterMeasure = showPerimeterMeasure;
        pi.points = new AwesomePointsList();
        if(retainPoints && points != null) {
            for(AwesomePoint ap: points) {
                if(ap != null) {
                    pi.points.add(new AwesomePoint(pi, ap.id, ap.latitude, ap.longitude, ap.altitude));
                }
            }
        }
        return pi;
    }

    /**
     * A circle draws its outline with the polygon's own stroke, while other shapes get stroke
     * width 0 because their outline is the separate Path. zIndex Integer.MAX_VALUE puts the fill
     * above other map overlays. The Path is only created when it is null, so after shallowRemove
     * has cleared it a fresh one is built.
     */
    private void initialize() {
        switch (shape) {
            case SHAPE_CIRCLE:
                polygonOptions = new PolygonOptions()
                        .clickable(true)
                        .visible(app.privatePrefs.getBoolean("show-polygons", true))
                        .geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                        .zIndex(Integer.MAX_VALUE)
                        .fillColor(fillColor)
                        .strokeColor(strokeColor)
                        .strokeWidth(strokeWidth);
                break;
            default:
                polygonOptions = new PolygonOptions()
                        .clickable(true)
                        .visible(app.privatePrefs.getBoolean("show-polygons", true))
                        .geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                        .fillColor(fillColor)
                        .zIndex(Integer.MAX_VALUE)
                        .strokeWidth(0f);
                break;
        }
        if(path == null) {
            path = new Path(this);
            path.setWidth(strokeWidth);
            path.setColor(strokeColor);
        }
    }

    /**
     * Callback for simulatePolygonCreation. When shouldAddPoint returns false the point is
     * skipped, but onPointAdded is still called for that index.
     */
    public interface OnPolygonCreationListener {
        public boolean shouldAddPoint(AwesomePolygon poly, AwesomePoint point, int pointIndex, int countTotal);
        public void onPointAdded(AwesomePolygon poly, AwesomePoint point, int pointIndex, int countTotal);
        public void onPolygonCreated(AwesomePolygon poly);
    }

    public static AwesomePolygon simulatePolygonCreation(LatLng... points) {
        return simulatePolygonCreation(1000, null, points);
    }

    public static AwesomePolygon simulatePolygonCreation(OnPolygonCreationListener onPolygonCreationListener, LatLng... points) {
        return simulatePolygonCreation(1000, onPolygonCreationListener, points);
    }

    /**
     * Wraps each LatLng in an AwesomePoint owned by a new polygon whose database saving is
     * switched off before any point is added.
     */
    public static AwesomePolygon simulatePolygonCreation(final int durationBetweenPointDrops, final OnPolygonCreationListener onPolygonCreationListener, final LatLng... points) {
        final AwesomePolygon poly = new AwesomePolygon();
        poly.disableSaveToDB();
        AwesomePoint[] ps = new AwesomePoint[points.length];
        for(int i = 0; i < points.length; i++) {
            ps[i] = new AwesomePoint(poly, points[i]);
        }
        return simulatePolygonCreation(poly, durationBetweenPointDrops, onPolygonCreationListener, ps);
    }

    public static AwesomePolygon simulatePolygonCreation(final AwesomePolygon poly, final AwesomePoint... points) {
        return simulatePolygonCreation(poly, null, points);
    }

    public static AwesomePolygon simulatePolygonCreation(final AwesomePolygon poly, final OnPolygonCreationListener onPolygonCreationListener, final AwesomePoint... points) {
        return simulatePolygonCreation(poly, 1000, onPolygonCreationListener, points);
    }

    /**
     * Drops the points one at a time on a Handler for the calling thread's looper; the first is
     * posted at once and each later one durationBetweenPointDrops ms after the previous run, so
     * four points at 1000 ms land at about 0, 1, 2 and 3 seconds. The polygon is returned before
     * any point has been added, and onPolygonCreated fires after the last one.
     */
    public static AwesomePolygon simulatePolygonCreation(final AwesomePolygon poly, final int durationBetweenPointDrops, final OnPolygonCreationListener onPolygonCreationListener, final AwesomePoint... points) {
        poly.disableSaveToDB();
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            int currentIndex = 0;

            @Override
            public void run() {
                int count = points.length;
                // currentIndex is advanced here, so the listener calls below pass currentIndex-1
                // as the index of the point just handled.
                final AwesomePoint p = points[currentIndex++];
                p.disableSaveToDB();
                if(onPolygonCreationListener != null) {
                    if (onPolygonCreationListener.shouldAddPoint(poly, p, currentIndex-1, count)) {
                        poly.addPoint(p, true, false);
                    }
                } else {
                    poly.addPoint(p, true, false);
                }
                if(onPolygonCreationListener != null) {
                    onPolygonCreationListener.onPointAdded(poly, p, currentIndex-1, count);
                }
                if(currentIndex >= points.length) {
                    if(onPolygonCreationListener != null) {
                        onPolygonCreationListener.onPolygonCreated(poly);
                    }
                } else {
                    handler.postDelayed(this, durationBetweenPointDrops);
                }
            }
        });
        return poly;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stores visibility in polygonOptions for the handler to copy onto the map Polygon; the Path
     * is changed directly since it has no message of its own.
     */
    public void setPolygonShown(boolean visible) {
        polygonOptions.visible(visible);
        if(polygon != null) {
            sendMessage(MSG_SET_POLYGON_VISIBILITY);
        }
        if(path != null) {
            path.setVisible(visible);
        }
    }

    public void setLabelsVisible(boolean visible) {
        setDistancesVisible(visible);
        setTitleLabelVisible(visible);
    }

    public List<LatLng> getPolygonPointsUi() {
        return polygon != null ? polygon.getPoints() : null;
    }

    /**
     * For a circle this returns the generated ring held by polygonOptions, not the two control
     * points, so area, containment and buffers work on the ring. Other shapes return the vertex
     * positions, or an empty list when points is null.
     */
    public List<LatLng> getPoints() {
        List<LatLng> pl;
        switch (shape) {
            case SHAPE_CIRCLE:
                pl = polygonOptions.getPoints();
                break;
            default:
                pl = points != null ? points.getPoints() : new ArrayList<LatLng>();
                break;
        }
        return pl;
    }

    /**
     * removeAllPoints first clears the markers and deletes this polygon's stored points, then each
     * point is added shallowly: no animation, no undo checkpoint and no update call.
     */
    public void setPoints(AwesomePointsList points) {
        removeAllPoints();
        if(points != null) {
            for (AwesomePoint p : points) {
                addShallowPoint(p);
            }
        }
    }

    /**
     * Goes through addPoint, so for a circle the first position becomes the center and later ones
     * set the radius point.
     */
    public void setPoints(List<LatLng> points) {
        removeAllPoints();
        if(points != null) {
            for (LatLng p : points) {
                addPoint(p, false, false);
            }
        }
    }

    /**
     * Like setPoints, but builds new AwesomePoints owned by this polygon and adds them shallowly
     * without calling update.
     */
    public void setPointsShallow(List<LatLng> points) {
        removeAllPoints();
        if(points != null) {
            for (LatLng p : points) {
                addShallowPoint(new AwesomePoint(this, p));
            }
        }
    }

    public void setPointsShallow(List<LatLng> points, boolean savePoints) {
        removeAllPoints();
        if(points != null) {
            for (LatLng p : points) {
                addShallowPoint(new AwesomePoint(this, p), savePoints);
            }
        }
    }

    /**
     * Collects each point's distance label followed by the title label; a point with no distance
     * label contributes a null entry.
     */
    public ArrayList<Label> getLabels() {
        ArrayList<Label> labels = new ArrayList<>();
        if(points != null) {
            for(AwesomePoint p : points) {
                labels.add(p.distanceLabel);
            }
        }
        if(titleLabel != null) {
            labels.add(titleLabel);
        }
        return labels;
    }

    /**
     * Links hole and parent in both directions and adds the hole's ring to polygonOptions only
     * when it has points. The live map Polygon is told only if it already exists, and updateArea
     * then subtracts the new ring from the area.
     */
    public void addHole(AwesomePolygon hole) {
        if(holes == null) {
            holes = new ArrayList<>();
        }
        if(!holes.contains(hole)) {
            holes.add(hole);
        }
        hole.parent = this;
        hole.parentId = id;
        List<LatLng> ps = hole.getPoints();
        if(ps.size() > 0) {
            if (polygonOptions != null) {
                polygonOptions.addHole(ps);
                if (polygon != null) {
                    sendMessage(MSG_SET_POLYGON_HOLES);
                }
            }
        }
        updateArea();
    }

    /**
     * Renaming to Hole-N happens only when the map Polygon exists, the shape is becoming a hole
     * (or force is set) and no custom title exists. Both this polygon and its parent rescan their
     * holes, and the row is saved with an undo checkpoint only when the hole flag actually
     * changed.
     */
    public void setIsHole(AwesomePolygon parent, boolean isHole, boolean force) {
        if(polygon != null) {
            if(  (isHole != this.isHole || force) &&
                    isHole && !isTitleSet) {
                setLabelTitle(DEF_HOLE_NAME + app.mGeometries.size());
            }
        }
        this.parent = parent;
        if(parent != null) {
            parentId = parent.id;
        }
        boolean changed = this.isHole != isHole;
        this.isHole = isHole;
        refreshHoles();
        if(parent != null) {
            parent.refreshHoles();
        }
        saveToDB(changed);
    }

    /**
     * Rebuilds the hole list from scratch: the rings in polygonOptions and the holes list are
     * cleared, then every polygon in app.mGeometries is rescanned with contains. Removed polygons
     * are skipped in each branch.
     */
    public void refreshHoles() {
        if(polygonOptions != null) {
            polygonOptions.getHoles().clear();
        }
        if(holes != null) {
            holes.clear();
        } else {
            holes = new ArrayList<>();
        }
        // A buffer takes the first hole, or its own parent, that lies fully inside it as its
        // single hole, registers itself in that polygon's buffers map and adopts it as parent; the
        // break stops after one match.
        if(isBuffer) {
            for (AwesomePolygon p : app.mGeometries.getPolygons()) {
                if (!p.isRemoved && (p.isHole() || p.id == parentId) && contains(p)) {
                    if (p.buffers == null) {
                        p.buffers = new HashMap<>();
                    }
                    holes.add(p);
                    p.buffers.put(id, this);
                    parent = p;
                    parentId = p.id;
                    List<LatLng> ps = p.getPoints();
                    if (ps.size() > 0) {
                        if (polygonOptions != null) {
                            polygonOptions.addHole(ps);
                        }
                    }
                    break;
                }
            }
        } else if(!isHole) {
            Logger.d(TAG, "refreshHoles - (isHole=" + isHole + ")");
            // A normal polygon adopts every hole polygon lying fully inside it, resetting each
            // hole's parent to this one.
            for (AwesomePolygon p : app.mGeometries.getPolygons()) {
                if (!p.isRemoved && p.isHole() && contains(p)) {
                    Logger.d(TAG, "refreshHoles - found hole (isHole=" + isHole + ")");
                    holes.add(p);
                    p.parent = this;
                    p.parentId = id;
                    List<LatLng> ps = p.getPoints();
                    if (ps.size() > 0) {
                        if (polygonOptions != null) {
                            polygonOptions.addHole(ps);
                        }
                    }
                }
            }
        } else if(isHole) {
            boolean confirmIsHole = false;
            // A hole stays a hole only if some polygon contains it; it then puts its own ring into
            // its own holes and lists itself, which is why the move methods skip a hole equal to
            // this. With no container isHole turns false and is saved without a checkpoint.
            for (AwesomePolygon p : app.mGeometries.getPolygons()) {
                if(!p.isRemoved && p.contains(this)) {
                    List<LatLng> hole = getPoints();
                    if (hole.size() > 0) {
                        polygonOptions.addHole(hole);
                        holes.add(this);
                        confirmIsHole = true;
                    }
                    break;
                }
            }
            boolean changed = isHole != confirmIsHole;
            isHole = confirmIsHole;
            if(changed) {
                saveToDB(false);
            }
        }
        // Copies the rebuilt rings to the live map Polygon, or clears them there when none remain.
        if(polygonOptions != null && polygon != null) {
            List<List<LatLng>> holes = polygonOptions.getHoles();
            if (holes != null && holes.size() > 0) {
                sendMessage(MSG_SET_POLYGON_HOLES);
            } else {
                sendMessage(MSG_CLEAR_POLYGON_HOLES);
            }
        }
        updateArea();
    }

    /**
     * Clears the hole flag with force, which rescans the hole's own holes, then drops it from this
     * polygon's list.
     */
    public void removeHole(AwesomePolygon hole) {
        if(hole != null && holes != null) {
            hole.setIsHole(null, false, true);
            holes.remove(hole);
        }
    }

    /**
     * Returns the first other polygon in app.mGeometries order that fully contains this one, or
     * null.
     */
    public AwesomePolygon isContained() {
        ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
        for(AwesomePolygon poly : polys) {
            if(!poly.equals(this)) {
                if(poly.contains(this)) {
                    return poly;
                }
            }
        }
        return null;
    }

    public LatLng getCircleCenter() {
        return points != null ? points.getAsLatLng(0) : null;
    }

    public double getRadius() {
        return circleRadius;
    }

    public boolean isHole() {
        return isHole;
    }

    public void setGeodesic(boolean isGeodesic) {
        if(polygonOptions != null) {
            polygonOptions.geodesic(isGeodesic);
        }
        if(polygon != null) {
            sendMessage(MSG_SET_POLYGON_GEODESIC);
        }
        if(path != null) {
            path.setGeodesic(isGeodesic);
        }
    }

    /**
     * A pin is shown only when the showPins argument is true and either the stored showPins is set
     * or the shape is unlocked with showPinsWhenUnlocked. For example, a locked polygon whose
     * stored showPins is false keeps its pins hidden even when called with true. Markers about to
     * be shown can first play the drop animation.
     */
    public void setPinsVisible(boolean showPins, boolean animateMarkers) {
        if(points != null) {
            final boolean show = showPins && (this.showPins || (!isLocked && showPinsWhenUnlocked) || (this.showPins && isLocked));
            Logger.d(TAG, "setPinsVisible - " + show);
            for (AwesomePoint point: points) {
                if(show && animateMarkers) {
                    animateMarker(point.marker, point.getPosition());
                }
                point.setPointVisible(show);
            }
            app.cluster();
        }
    }

    /**
     * Turning pins on also turns on showPinsWhenUnlocked. Markers are only touched when the value
     * changes or force is set, but the field is stored and the row saved either way.
     */
    public void setPinsAlwaysVisible(boolean showPins, boolean force, boolean animateMarkers) {
        if(showPins) {
            this.showPinsWhenUnlocked = true;
        }
        if((this.showPins != showPins || force) && points != null) {
            this.showPins = showPins;
            setPinsVisible(showPins, animateMarkers);
        }
        this.showPins = showPins;
        saveToDB();
    }

    /**
     * Distance labels are only touched when the flag changes, while the row is saved in every
     * case.
     */
    public void setDistancesVisible(boolean showDistances) {
        if(this.showDistances != showDistances && points != null) {
            for (AwesomePoint p : points) {
                p.setDistanceVisible(showDistances);
            }
            app.cluster();
        }
        this.showDistances = showDistances;
        saveToDB();
    }

    /**
     * Sets a default title from the shape and the current geometry count unless a title was set by
     * hand; an unknown shape code leaves the title as it is.
     */
    public void setShape(int shape) {
        if(!isTitleSet) {
            int index = app.mGeometries.size();
            switch (shape) {
                case SHAPE_POLYGON:
                    this.title = DEF_POLYGON_NAME + index;
                    break;
                case SHAPE_CIRCLE:
                    this.title = DEF_CIRCLE_NAME + index;
                    break;
                case SHAPE_RECTANGLE:
                    this.title = DEF_RECTANGLE_NAME + index;
                    break;
            }
        }
        this.shape = shape;
    }

    public int getShape() {
        return shape;
    }

    public void close() {
        setClosed(true);
    }

    /**
     * Closes the ring by appending a copy of the first point's position through addPoint, with
     * animation and an undo checkpoint, then redraws the icon of the point before the new last
     * point. Passing false, an empty list, a circle or an already closed ring does nothing.
     */
    public void setClosed(boolean closed) {
        boolean nowClosed = isClosed();
        if(    points != null && points.size() > 0 &&
                (closed && shape != SHAPE_CIRCLE && !nowClosed) ) {
            AwesomePoint first = getFirstPoint();
            addPoint(first.getPosition(), true, true);
            AwesomePoint last = getLastPoint();
            if (last.prev != null) {
                last.prev.updateIcon();
            }
        }
    }

    public boolean isClosed() {
        boolean closed = false;
        if(points != null) {
            AwesomePoint first = getFirstPoint();
            AwesomePoint last = getLastPoint();
            if(last != null && first != null) {
                closed = first.equalsPosition(last);
            }
        }
        return closed;
    }

    public void lock() {
        setLocked(true, false);
    }

    public void unlock() {
        setLocked(false, false);
    }

    public void setLocked(boolean locked, boolean force) {
        setLocked(locked, force, true);
    }

    public void setLocked(boolean locked, boolean force, boolean animatePins) {
        setLocked(locked, force, animatePins, true);
    }

    /**
     * Locking shows the title label with its measures and reapplies the pin rule. Unlocking makes
     * this polygon app.mCurrentPolygon after locking the previous current one, so only one polygon
     * is unlocked at a time; with saveCurrent false that lock is done with the other polygon's
     * saving off. The method ends with saveToDB in every case.
     */
    public void setLocked(boolean locked, boolean force, boolean animatePins, boolean saveCurrent) {
        if(isLocked != locked || force) {
            isLocked = locked;
            if (locked) { // Lock all markers
                setLabelTitle(title);
                if(titleLabel != null) {
                    titleLabel.setVisible(true);
                }
                setPinsVisible(showPins, false);
            } else {
                AwesomePolygon current = app.mCurrentPolygon;
                if (current != null) {
                    if(getId() != current.getId()) {
                        if(saveCurrent) {
                            current.setLocked(true, false, animatePins);
                        } else {
                            current.disableSaveToDB();
                            current.setLocked(true, false, animatePins);
                            current.enableSaveToDB();
                        }
                    }
                }
                app.mCurrentPolygon = this;
                if(titleLabel != null) {
                    titleLabel.setVisible(false);
                }
                // While unlocked for editing, pins follow the show-pins preference rather than
                // this polygon's stored showPins.
                boolean showPins = app.privatePrefs.getBoolean("show-pins", true);
                setPinsVisible(showPins, animatePins);
                app.cluster();
            }
        }
        this.isLocked = locked;
        saveToDB();
    }

    public int getTitleLabelId() {
        return titleLabel != null ? titleLabel.getId() : -1;
    }

    /**
     * Hides or shows the fill by flipping polygonOptions visibility; the row is saved even when
     * nothing changed.
     */
    public void setNoSurface(boolean noSurface, boolean force) {
        Logger.d(TAG, "setNoSurface - (noSurface=" + noSurface + "; force=" + force + ")");
        if(this.noSurface != noSurface || force) {
            if(this.polygonOptions != null) {
                this.polygonOptions.visible(!noSurface);
            }
            if (this.polygon != null) {
                sendMessage(MSG_SET_POLYGON_VISIBILITY);
            }
        }
        this.noSurface = noSurface;
        saveToDB();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * The polygon stroke only changes for circles, since other shapes keep stroke 0 and draw their
     * outline with the Path, which gets the new width for every shape.
     */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        if(shape == SHAPE_CIRCLE) {
            if(polygonOptions != null) {
                polygonOptions.strokeWidth(width);
            }
            if(polygon != null) {
                sendMessage(MSG_SET_POLYGON_STROKE_WIDTH);
            }
        }
        if(path != null) {
            path.setWidth(width);
        }
        saveToDB();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        if(shape == SHAPE_CIRCLE) {
            if(polygonOptions != null) {
                polygonOptions.strokeColor(color);
            }
            if(polygon != null) {
                sendMessage(MSG_SET_POLYGON_STROKE_COLOR);
            }
        }
        if(path != null) {
            path.setColor(color);
        }
        strokeColor = color;
        saveToDB();
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Fill is applied through polygonOptions for every shape, then copied to the map Polygon by
     * the handler when it exists.
     */
    public void setFillColor(int color) {
        if(polygonOptions != null) {
            polygonOptions.fillColor(color);
        }
        fillColor = color;
        if(polygon != null) {
            sendMessage(MSG_SET_POLYGON_FILL_COLOR);
        }
        saveToDB();
    }

    public void createBuffer(double distance) {
        createBuffer(distance, BufferParameters.JOIN_ROUND);
    }

    /**
     * Chooses the end cap to match the join: mitre joins get flat caps, bevel joins square caps
     * and any other value round caps.
     */
    public void createBuffer(double distance, int joinStyle) {
        int endCapStyle;
        switch (joinStyle) {
            case BufferParameters.JOIN_MITRE:
                endCapStyle = BufferParameters.CAP_FLAT;
                break;
            case BufferParameters.JOIN_BEVEL:
                endCapStyle = BufferParameters.CAP_SQUARE;
                break;
            default: // BufferParameters.JOIN_ROUND
                endCapStyle = BufferParameters.CAP_ROUND;
                break;
        }
        createBuffer(distance, joinStyle, endCapStyle);
    }

    public void createBuffer(double distance, int joinStyle, int endCapStyle) {
        createBuffer(distance, joinStyle, endCapStyle, true);
    }

    /**
     * Builds the buffer as a new shape of the same kind with saving off and canUpdate false, so
     * the style setters below neither write rows nor recompute on a half-built shape.
     * addHole(this) makes the source shape a hole of the buffer, so the buffer's area is only the
     * surrounding ring. The buffer is locked, saved only when save is true, and always added to
     * app.mGeometries and this shape's buffers map.
     */
    public void createBuffer(double distance, int joinStyle, int endCapStyle, boolean save) {
        PolygonOptions bufferOptions = generateBufferPoints(this, distance, joinStyle, endCapStyle, bufferMitreLimit, false);
        AwesomePolygon buffer = new AwesomePolygon(shape, NO_ID);
        AwesomeTables.TriggerControl.logTriggers(app);
        buffer.disableSaveToDB();
        buffer.setTitle(title + "-buffer");
        buffer.parent = this;
        buffer.parentId = id;
        buffer.isBuffer = true;
        buffer.canUpdate = false;
        buffer.setStrokeColor(bufferOptions.getStrokeColor());
        buffer.setStrokeWidth(bufferOptions.getStrokeWidth());
        buffer.setFillColor(bufferOptions.getFillColor());
        buffer.setGeodesic(bufferOptions.isGeodesic());
        buffer.setPointsShallow(bufferOptions.getPoints());
        buffer.parentId = getId();
        buffer.addHole(this);
        buffer.canUpdate = true;
        buffer.update();
        buffer.lock();
        if(save) {
            buffer.enableSaveToDB();
            buffer.saveToDB();
        }
        app.mGeometries.add(buffer);
        if(buffers == null) {
            buffers = new HashMap<>();
        }
        buffers.put(buffer.id, buffer);
    }

    public PolygonOptions generateBufferPoints(double distance, int joinStyle, boolean isFullCircle) {
        int endCapStyle;
        switch (joinStyle) {
            case BufferParameters.JOIN_MITRE:
                endCapStyle = BufferParameters.CAP_FLAT;
                break;
            case BufferParameters.JOIN_BEVEL:
                endCapStyle = BufferParameters.CAP_SQUARE;
                break;
            default: // BufferParameters.JOIN_ROUND
                endCapStyle = BufferParameters.CAP_ROUND;
                break;
        }
        return generateBufferPoints(distance, joinStyle, endCapStyle, isFullCircle);
    }

    public PolygonOptions generateBufferPoints(double distance, int joinStyle, int endCapStyle, boolean isFullCircle) {
        return generateBufferPoints(this, distance, joinStyle, endCapStyle, 5, isFullCircle);
    }

    /**
     * Returns options whose points are the buffer outline and whose single hole is the source
     * shape, with fixed styling. For a circle the radius grows by distance and the result is
     * either the full ring or just the center and one radius point due east, matching the two
     * control points of a circle. Null is returned when getPoints is null or the JTS result has no
     * coordinates.
     */
    public static PolygonOptions generateBufferPoints(AwesomePolygon poly, double distance, int joinStyle, int endCapStyle,
                                                double mitreLimit, boolean isFullCircle) {
        List<LatLng> polyPoints = poly.getPoints();
        if(polyPoints != null) {
            PolygonOptions options = new PolygonOptions()
                    .addHole(polyPoints)
                    .fillColor(Color.parseColor("#90259b24"))
                    .strokeColor(Color.RED)
                    .strokeWidth(10)
                    .visible(true)
                    .zIndex(3f);
            if(poly.shape == AwesomePolygon.SHAPE_CIRCLE) {
                LatLng center = poly.getCircleCenter();
                double buffRadius = poly.getRadius() + distance;
                if(isFullCircle) {
                    options.addAll(Utils.getCirclePoints(center, buffRadius));
                    return options;
                } else {
                    LatLng radiusPoint = SphericalUtil.computeOffset(center, buffRadius, 90.0);
                    options.add(center);
                    options.add(radiusPoint);
                    return options;
                }
            }
            GeometryFactory gf = new GeometryFactory();
            int size = polyPoints.size();
            // JTS needs a closed LinearRing, so the array has one extra slot that repeats the
            // first coordinate.
            Coordinate[] coors = new Coordinate[size + 1];
            // A degree of longitude spans cos(latitude) of a degree of latitude, so longitude is
            // scaled by it while buffering and the buffer is as wide east-west as north-south.
            double lngScale = Math.cos(Math.toRadians(polyPoints.get(0).latitude));
            for (int i = 0; i < size; i++) {
                LatLng p = polyPoints.get(i);
                // Latitude is stored as x and the scaled longitude as y; one scale is taken from
                // the first point's latitude for the whole shape. At 60 degrees latitude the
                // cosine is 0.5, so every longitude is halved here.
                coors[i] = new Coordinate(p.latitude, p.longitude * lngScale);
            }
            coors[size] = coors[0];
            CoordinateArraySequence cas = new CoordinateArraySequence(coors);
            LinearRing lr = new LinearRing(cas, gf);
            com.vividsolutions.jts.geom.Polygon bufferPoly = gf.createPolygon(lr, null);
            BufferParameters buffParams = new BufferParameters();
            buffParams.setJoinStyle(joinStyle);
            buffParams.setEndCapStyle(endCapStyle);
            buffParams.setMitreLimit(mitreLimit);
            // Distance in meters converted to degrees of latitude
            Geometry geo = new BufferBuilder(buffParams)
                    .buffer(bufferPoly, distance/111132.916);
            // Each buffered coordinate is turned back into a LatLng by undoing the longitude
            // scale. With the metre conversion above, a 100 m buffer is about 0.0009 degrees of
            // latitude.
            if (geo.getCoordinates().length > 0) {
                for (Coordinate c : geo.getCoordinates()) {
                    options.add(new LatLng(c.x, c.y / lngScale));
                }
                return options;
            }
        }
        return null;
    }

    public AwesomePolygon split(AwesomePoint p1, AwesomePoint p2) {
        return split(p1.index, p2.index);
    }

    /**
     * The points between the lower and upper index are extracted into a new polygon that copies
     * this one's style, and this polygon keeps the rest; a title Field becomes Field-1 here and
     * Field-2 on the new one. The new polygon is added, updated, closed and locked before saving
     * is turned on, then its row and points are written. This polygon is then updated with saving
     * off, its points written and it is locked again.
     */
    public AwesomePolygon split(int start, int end) {
        AwesomePointsList newPoints = points.extract(Math.min(start, end), Math.max(start, end), true);
        AwesomePolygon pi = new AwesomePolygon(SHAPE_POLYGON, app.newGeoId());
        pi.disableSaveToDB();
        pi.title = title + "-2";
        pi.isLocked = true;
        pi.showPins = showPins;
        pi.noSurface = noSurface;
        pi.fillColor = fillColor;
        pi.strokeColor = strokeColor;
        pi.strokeWidth = strokeWidth;
        pi.showDistances = showDistances;
        pi.showAreaMeasure = showAreaMeasure;
        pi.descriptionTextSize = descriptionTextSize;
        pi.distancesTextSize = distancesTextSize;
        pi.distanceLabelAlpha = distanceLabelAlpha;
        pi.descLabelAlpha = descLabelAlpha;
        pi.showPerimeterMeasure = showPerimeterMeasure;
        pi.points = newPoints;
        for (AwesomePoint ap : newPoints) {
            ap.parent = pi;
        }
        title = title + "-1";
        app.mGeometries.add(pi);
        pi.update();
        pi.setClosed(true);
        pi.setLocked(true, true);
        pi.enableSaveToDB();
        pi.saveToDB();
        pi.savePoints();
        disableSaveToDB();
        update();
        enableSaveToDB();
        savePoints();
        setLocked(true, true);
        app.canCluster = true;
        app.cluster();
        return pi;
    }

    /**
     * Removes the previous grid polylines from the map before keeping the new list; passing null
     * just clears them.
     */
    public void setGridLines(ArrayList<Polyline> polylines) {
        if(gridPolylines != null) {
            for(Polyline polyline : gridPolylines) {
                polyline.remove();
            }
        }
        gridPolylines = polylines;
    }

    /**
     * The text sizes and label alphas below update the existing labels at once and store the value
     * so later labels use it; each setter ends with saveToDB.
     */
    public void setDescriptionTextSize(int size) {
        if(titleLabel != null) {
            titleLabel.setTextSize(size);
        }
        this.descriptionTextSize = size;
        saveToDB();
    }

    public int getDescriptionTextSize() {
        return descriptionTextSize;
    }

    public void setDistancesTextSize(int size) {
        if(points != null) {
            for (AwesomePoint p : points) {
                if(p != null && p.distanceLabel != null) {
                    p.distanceLabel.setTextSize(size);
                }
            }
            app.cluster();
        }
        this.distancesTextSize = size;
        saveToDB();
    }

    public int getDistancesTextSize() {
        return distancesTextSize;
    }

    public void setDistanceLabelsAlpha(int alpha) {
        if(points != null) {
            for (AwesomePoint p : points) {
                Label distLabel = p.distanceLabel;
                if(distLabel != null) {
                    distLabel.setAlphaInt(alpha);
                }
            }
            app.cluster();
        }
        this.distanceLabelAlpha = alpha;
        saveToDB();
    }

    public int getDistanceLabelAlpha() {
        return distanceLabelAlpha;
    }

    public void setDescriptionLabelAlpha(int alpha) {
        if(titleLabel != null) {
            titleLabel.setAlphaInt(alpha);
        }
        this.descLabelAlpha = alpha;
        saveToDB();
    }

    public int getDescLabelAlpha() {
        return descLabelAlpha;
    }

    public int getPointsCount() {
        return points == null ? 0 : points.size();
    }

    public AwesomePoint getLastPoint() {
        return points != null ? points.getLast() : null;
    }

    public AwesomePoint getFirstPoint() {
        return points != null ? points.getFirst() : null;
    }

    public AwesomePoint addPoint(LatLng point) {
        return addPoint(point, true, true);
    }

    /**
     * For a circle the first position, or any position while the map Polygon does not exist yet,
     * sets the center, and later positions set the radius point. Polygons and rectangles append a
     * new vertex; any other shape code returns null.
     */
    public AwesomePoint addPoint(LatLng point, boolean animatePin, boolean addUndoCheckpoint) {
        AwesomePoint p = null;
        switch (shape) {
            case SHAPE_CIRCLE:
                p = (polygon == null || points == null || points.size() == 0) ? setCircleCenter(point) : setCircleRadius(point);
                break;
            case SHAPE_POLYGON:
            case SHAPE_RECTANGLE:
                p = addPolygonPoint(new AwesomePoint(this, point), animatePin, addUndoCheckpoint);
                break;
        }
        return p;
    }

    /**
     * Unlike the LatLng variant, the circle case here only checks whether a center point exists,
     * not whether the map Polygon does.
     */
    public AwesomePoint addPoint(AwesomePoint point, boolean animatePin, boolean addUndoCheckpoint) {
        AwesomePoint p = null;
        switch (shape) {
            case SHAPE_CIRCLE:
                p = (points == null || points.size() == 0) ? setCircleCenter(point) : setCircleRadius(point);
                break;
            case SHAPE_POLYGON:
            case SHAPE_RECTANGLE:
                p = addPolygonPoint(point, animatePin, addUndoCheckpoint);
                break;
        }
        return p;
    }

    public AwesomePoint addPolygonPoint(AwesomePoint aPoint, boolean animatePin, boolean addUndoCheckpoint) {
        return addPolygonPoint(aPoint, animatePin, addUndoCheckpoint, true);
    }

    /**
     * The new point's index is the count before it is added, so the first point is 0 and the fifth
     * is 4. For the first point update runs before create, so the polygon row is written while the
     * map Polygon is still null; later points run update after create.
     */
    public AwesomePoint addPolygonPoint(AwesomePoint aPoint, boolean animatePin, boolean addUndoCheckpoint, boolean showPin) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        setClosed(false);
        if (polygonOptions == null) {
            initialize();
        }
        polygonOptions.add(aPoint.getPosition());
        if (points.size() > 0) {
            aPoint.index = points.size();
        } else {
            aPoint.index = 0;
        }

        aPoint.animate = animatePin;
        boolean isFirstPoint = getPointsCount() == 0;
        points.add(aPoint);
        Logger.d(TAG, "Adding point 2 to index=" + aPoint.index);

        if (isFirstPoint) {
            update();
        }

        // The pin is hidden when showPin is false or pins are off while unlocked; otherwise its
        // visibility is left as create sets it.
        if(!showPin || !showPinsWhenUnlocked) {
            aPoint.setPointVisible(showPin);
        }
        aPoint.create(true, true, addUndoCheckpoint);
        // The previous point's icon is redrawn because it is no longer the last point once this
        // one is appended.
        aPoint.prev.updateIcon();

        if (!isFirstPoint) {
            update();
        }
        return aPoint;
    }

    public AwesomePoint addShallowPoint(AwesomePoint ap) {
        return addShallowPoint(ap, true);
    }

    /**
     * For a free polygon the point is appended without animation, undo checkpoint or update, so
     * the caller must run update or refresh afterwards; polygonOptions must not be null here.
     * Rectangles and circles fall back to addPoint.
     */
    public AwesomePoint addShallowPoint(AwesomePoint ap, boolean savePoint) {
        if(shape == SHAPE_POLYGON) {
            if (points == null) {
                points = new AwesomePointsList();
            }
            ap.animate = false;
            points.add(ap);
            polygonOptions.add(ap.getPosition());
            if (!showPins || !showPinsWhenUnlocked) {
                ap.setPointVisible(false);
            }
            ap.parent = this;
            ap.create(false, savePoint, false);
        } else {
            ap = addPoint(ap, false, false);
        }
        return ap;
    }

    /**
     * Built on first use and then reused; its text size comes from the description-size
     * preference, not from descriptionTextSize.
     */
    public TextIconGenerator getPointDescriptionGenerator() {
        if (pointDescriptionGenerator == null) {
            pointDescriptionGenerator = new TextIconGenerator(App.getInstance());
            pointDescriptionGenerator.setStyle(2);
            pointDescriptionGenerator.setTextSize(app.privatePrefs.getInt("description-size", 15));
            pointDescriptionGenerator.setContentPadding(0, 0, 0, 0);
        }
        return pointDescriptionGenerator;
    }

    public AwesomePoint insertPoint(LatLng point, int toPosition) {
        return insertPoint(point, toPosition, true);
    }

    public AwesomePoint insertPoint(LatLng point, int toPosition, boolean animatePin) {
        if (points == null) {
            points = new AwesomePointsList();
        }
        return insertPoint(new AwesomePoint(this, point), toPosition, animatePin);
    }

    public AwesomePoint insertPoint(AwesomePoint point, int toPosition, boolean animatePin) {
        AwesomePoint indexPoint;
        if (points == null) {
            points = new AwesomePointsList();
        }
        // Position 0 inserts before the first point, and any position at or past the count inserts
        // before the last point. Otherwise the point goes before the one at toPosition and takes
        // its index; with five points, toPosition 2 inserts before index 2.
        if(toPosition == 0) {
            indexPoint = getFirstPoint();
        } else if(toPosition >= getPointsCount()) {
            indexPoint = getLastPoint();
        } else {
            indexPoint = points.get(toPosition);
        }
        return insertPoint(point, indexPoint, animatePin);
    }

    public AwesomePoint insertPoint(LatLng point, AwesomePoint indexPoint) {
        if (points == null) {
            points = new AwesomePointsList();
        }
        return insertPoint(point, indexPoint, true);
    }

    public AwesomePoint insertPoint(LatLng point, AwesomePoint indexPoint, boolean animatePin) {
        return insertPoint(new AwesomePoint(this, point), indexPoint, animatePin);
    }

    /**
     * The new point takes indexPoint's index and is placed before it, then the whole list is
     * renumbered. Both neighbours redraw their icons, and the following point rebuilds its
     * distance label because its segment now starts at the new point.
     */
    public AwesomePoint insertPoint(AwesomePoint aPoint, AwesomePoint indexPoint, boolean animatePin) {
        if (points == null) {
            points = new AwesomePointsList();
        }

        if (points.size() > 0) {
            aPoint.index = indexPoint.index;
        } else {
            aPoint.index = 0;
        }

        aPoint.animate = animatePin;
        int count = getPointsCount();
        boolean isFirstPoint = count == 0;
        points.addBefore(aPoint, indexPoint);
        updateIndexes();
        Logger.d(TAG, "Inserting point to index=" + aPoint.index + "; old=" + indexPoint.index);

        if (isFirstPoint) {
            update();
        }
        aPoint.create();
        aPoint.prev.updateIcon();
        aPoint.next.updateIcon();
        aPoint.next.updateDistanceLabel();
        // The points after it moved up one index, which the stored rows must follow.
        savePoints(false);
        if(animatePin) {
            animateMarker(aPoint.marker, aPoint.getPosition());
        }

        if (!isFirstPoint) {
            update();
        }
        return aPoint;
    }

    public Label addDistanceLabel(LatLng point1, LatLng point2) {
        return createDistanceLabel(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
    }

    /**
     * The label sits at the geodesic midpoint of the segment and shows its length, so for two
     * points 100 m apart it reads the 100 m value at the 50 m mark. It is visible only when both
     * this polygon's showDistances and the show-labels preference are true. The shared
     * iconGenerator is reconfigured on every call.
     */
    public Label createDistanceLabel(double lat1, double long1, double lat2, double long2) {
        iconGenerator.setStyle(4);
        iconGenerator.setTextSize(distancesTextSize);
        iconGenerator.setContentPadding(0, 0, 0, 0);
        float distance = (float)SphericalUtil.computeDistanceBetween(lat1, long1, lat2, long2);
        String distanceText = app.getIntermediateDistanceString(distance);
        MarkerOptions mo = new MarkerOptions()
                .visible(showDistances && app.privatePrefs.getBoolean("show-labels", true))
                .position(SphericalUtil.computeMidPoint(lat1, long1, lat2, long2))
                .alpha(Label.convertAlpha(app.privatePrefs.getInt("distance-alpha", 200)))
                .draggable(false)
                .title(distanceText);
        return new Label(app, this, mo, iconGenerator, "isNormalLabel", true);
    }

    /**
     * The first call creates the center point; later calls move it and update its cached position.
     * The radius and ring are not recomputed here.
     */
    public AwesomePoint setCircleCenter(LatLng position) {
        if (points == null) {
            points = new AwesomePointsList();
        }
        AwesomePoint cp = points.getFirst();
        if (cp == null) {
            cp = new AwesomePoint(this, position);
            cp.animate = true;
            cp.create();
            points.add(cp);
        } else {
            cp.move(position, true);
            points.setPoint(0, position);
        }
        return cp;
    }

    /**
     * If a center already exists the given point is ignored and the existing center is created
     * again, which is how refresh redraws the center marker.
     */
    public AwesomePoint setCircleCenter(AwesomePoint ap) {
        if (points == null) {
            points = new AwesomePointsList();
        }
        AwesomePoint cp = points.getFirst();
        if (cp == null) {
            cp = ap;
            points.add(ap);
        }
        cp.animate = true;
        cp.create();
        return cp;
    }

    /**
     * The radius is the geodesic distance from the center to the new point; with the point 250 m
     * east of the center circleRadius becomes 250 and the ring is regenerated for that radius. An
     * existing radius point is moved with saving off, otherwise a new one is created and appended.
     */
    public AwesomePoint setCircleRadius(LatLng point) {
        LatLng cp = getCircleCenter();
        double radius = SphericalUtil.computeDistanceBetween(cp.latitude, cp.longitude, point.latitude, point.longitude);
        this.circleRadius = radius;
        ArrayList<LatLng> points = Utils.getCirclePoints(cp.latitude, cp.longitude, radius);
        polygonOptions.getPoints().clear();
        polygonOptions.addAll(points);

        AwesomePoint aPoint;
        if (this.points != null && this.points.size() > 1) {
            aPoint = this.points.getLast();
            aPoint.disableSaveToDB();
            aPoint.move(point, false, false);
            aPoint.enableSaveToDB();
            this.points.getPoints().set(1, point);
            path.setPoints(this.points.getPoints());
        } else {
            aPoint = new AwesomePoint(this, point);
            aPoint.animate = true;
            this.points.add(aPoint);
            aPoint.create();
        }
        aPoint.updateDistanceLabel();
        update();
        return aPoint;
    }

    /**
     * The given point is appended and created only when the center is the only point; otherwise it
     * is only used to measure the radius.
     */
    public AwesomePoint setCircleRadius(AwesomePoint ap) {
        LatLng cp = getCircleCenter();
        double radius = SphericalUtil.computeDistanceBetween(cp.latitude, cp.longitude, ap.latitude, ap.longitude);
        this.circleRadius = radius;
        ArrayList<LatLng> points = Utils.getCirclePoints(cp.latitude, cp.longitude, radius);
        polygonOptions.getPoints().clear();
        polygonOptions.addAll(points);
        if (this.points.size() == 1) {
            ap.animate = true;
            this.points.add(ap);
            ap.create();
        }
        ap.updateDistanceLabel();
        update();
        return ap;
    }

    /**
     * Set the four rectangle points with this method.
     *
     * @param p1
     *            First point (starting point of drawing)
     * @param p2
     *            Second point (A Corner of shape)
     * @param p3
     *            Third point (Target Point to finish the shape)
     * @param p4
     *            Fourth point (A Corner of shape)
     */
    public void setRectanglePoints(LatLng p1, LatLng p2, LatLng p3, LatLng p4) {
        // Existing corners are moved with saving off, and missing corners are added through
        // addPoint in drawing order; p1 and p3 are opposite corners. If a fifth point exists it is
        // the closing point and follows p1. setClosed then appends the closing point when it is
        // missing, and polygonOptions is rebuilt from the final list.
        if (shape == SHAPE_RECTANGLE) {
            AwesomePoint ap;
            if (points == null) {
                points = new AwesomePointsList();
            }

            if (points.size() > 0) {
                ap = getFirstPoint();
                ap.disableSaveToDB();
                ap.move(p1, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p1);
            }

            if (points.size() > 1) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p2, false, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p2);
            }

            if (points.size() > 2) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p3, false, false);
                ap.enableSaveToDB();
            } else {
                ap = addPoint(p3);
            }

            if (points.size() > 3) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p4, false, false);
                ap.enableSaveToDB();
            } else {
                addPoint(p4);
            }

            // A closed rectangle's closing point follows the first corner.
            if (points.size() > 4) {
                ap = ap.next;
                ap.disableSaveToDB();
                ap.move(p1, false, false);
                ap.enableSaveToDB();
            }
            points.updatePointsList();
            setClosed(true);
            ArrayList<LatLng> ps = points.getPoints();
            polygonOptions.getPoints().clear();
            polygonOptions.addAll(ps);

            update();
        }
    }

    public void savePoints() {
        savePoints(true);
    }

    /**
     * Every point row is written in one bulkInsert, bracketed by onSavingChanges and
     * onChangesSaved; nothing happens when points is null.
     */
    public void savePoints(boolean resetRedo) {
        if(points != null) {
            app.onSavingChanges();
            // All points are written in one bulk insert with triggers off; resetRedo first marks
            // the change through precommitChanged.
            ContentValues[] values = new ContentValues[points.size()];
            int i = 0;
            for (AwesomePoint ap : points) {
                values[i++] = ap.toContentValues(null);
            }
            if(resetRedo) {
                app.precommitChanged();
            }
            AwesomeTables.TriggerControl.disableTriggers(app);
            int result = app.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values);
            AwesomeTables.TriggerControl.enableTriggers(app);
            Logger.d(TAG, "savePoints - result=" + result);
            app.onChangesSaved();
        }
    }

    public void updateElevationAsync() {
        AltitudeGetter.updateElevationAsync(this);
    }

    /**
     * A circle's center is its first point; other shapes use Utils.getPolygonCenter on the vertex
     * positions.
     */
    public LatLng getCenterPosition() {
        switch (shape) {
            case AwesomePolygon.SHAPE_CIRCLE:
                return getCircleCenter();
            case AwesomePolygon.SHAPE_POLYGON:
            default:
                return Utils.getPolygonCenter(points.getPoints());
        }
    }
    
    public void move(LatLng to) {
        move(to.latitude, to.longitude);
    }

    public void move(double latitude, double longitude) {
        move(null, getCenterPosition(), latitude, longitude, true);
    }

    public void move(AwesomePoint pivot, LatLng from, LatLng to, boolean addUndoCheckpoint) {
        move(pivot, from, to.latitude, to.longitude, addUndoCheckpoint);
    }
    
    /**
     * The offset is the destination minus fromPoint in degrees, so moving from 10,20 to 10.5,19.8
     * shifts by 0.5 and -0.2; the destination is passed on so the pivot lands exactly there.
     */
    public void move(AwesomePoint pivot, LatLng fromPoint, double toLatitude, double toLongitude, boolean addUndoCheckpoint) {
        int pointsCount = getPointsCount();
        if(pointsCount > 0) {
            double offX = toLatitude - fromPoint.latitude;
            double offY = toLongitude - fromPoint.longitude;
            moveByOffset(pivot, new LatLng(toLatitude, toLongitude), offX, offY, addUndoCheckpoint);
        }
    }

    public void moveByOffset(double offsetX, double offsetY, boolean addUndoCheckpoint) {
        moveByOffset(null, null, offsetX, offsetY, addUndoCheckpoint);
    }

    /**
     * Every point but the pivot is shifted with saving off and written in one bulk insert sized
     * points minus one, then the pivot moves last with saving on, so only the pivot's move carries
     * the undo checkpoint. The title label shifts by the same offset, selection is cleared, holes
     * follow without checkpoints, and hole status is checked again.
     */
    public void moveByOffset(AwesomePoint pivot, LatLng to, double offsetX, double offsetY, boolean addUndoCheckpoint) {
        Logger.d(TAG, "moveByOffset - (title=" + title + "; id=" + id + ")");
        int pointsCount = getPointsCount();
        if(pointsCount > 0) {
            if (shape != SHAPE_CIRCLE) {
                int pivotId;
                if (pivot == null) {
                    pivot = getFirstPoint();
                    pivotId = pivot.getId();
                } else {
                    pivotId = pivot.getId();
                }
                ContentValues[] values = new ContentValues[points.size() - 1];
                int i = 0;
                for (AwesomePoint ap: points) {
                    boolean isPivot = pivotId >= 0 && ap.getId() == pivotId;
                    if (!isPivot) {
                        ap.disableSaveToDB();
                        ap.moveOffset(offsetX, offsetY, true, false);
                        ap.enableSaveToDB();
                        values[i++] = ap.toContentValues(null);
                    }
                }
                AwesomeTables.TriggerControl.disableTriggers(app);
                app.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values);
                AwesomeTables.TriggerControl.enableTriggers(app);
                pivot.enableSaveToDB();
                if (to == null) {
                    pivot.moveOffset(offsetX, offsetY, true, addUndoCheckpoint);
                } else {
                    pivot.move(to, true, addUndoCheckpoint);
                }
                points.updatePointsList();
            } else { // SHAPE_CIRCLE
                if (pointsCount == 1) { // Center point only. No radius defined yet
                } else if (pointsCount > 1) { // Center and radius point defined
                    LatLng cCenter = getCircleCenter();
                    LatLng newCenter = new LatLng(cCenter.latitude + offsetX, cCenter.longitude + offsetY);
                    AwesomePoint first = getFirstPoint();
                    AwesomePoint second = first.next;
                    first.enableSaveToDB();
                    first.move(newCenter, true, addUndoCheckpoint);
                    second.enableSaveToDB();
                    second.moveOffset(offsetX, offsetY, true, false);
                    // The radius is measured again because equal degree offsets do not keep
                    // geodesic distances; moving a circle north shrinks the east-west span of a
                    // degree, so the radius can change slightly.
                    this.circleRadius = SphericalUtil.computeDistanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);
                    points.clear();
                    points.add(first);
                    points.add(second);
                    polygonOptions.getPoints().clear();
                    polygonOptions.addAll(Utils.getCirclePoints(newCenter, circleRadius));
                }
            }
        }
        if(titleLabel != null) {
            LatLng pos = titleLabel.getPosition();
            this.titleLabelPosition = new LatLng(pos.latitude + offsetX, pos.longitude + offsetY);
            titleLabel.setPosition(this.titleLabelPosition);
        }
        setSelected(false);
        update();
        if(holes != null) {
            for(AwesomePolygon hole : holes) {
                if(!hole.equals(this)) {
                    hole.moveByOffset(null, null, offsetX, offsetY, false);
                }
            }
        }
        setIsHole(parent, isHole, false);
    }

    public void moveBy(double distance, double heading, boolean addUndoCheckpoint) {
        moveBy(null, null, distance, heading, addUndoCheckpoint);
    }

    /**
     * Like moveByOffset, but every point travels the same geodesic distance along the same
     * heading, in degrees clockwise from north. Holes follow with the caller's addUndoCheckpoint
     * rather than without one.
     */
    public void moveBy(AwesomePoint pivot, LatLng to, double distance, double heading, boolean addUndoCheckpoint) {
        Logger.d(TAG, "move polygon .1");
        int pointsCount = getPointsCount();
        if(pointsCount > 0) {
            if (shape != SHAPE_CIRCLE) {
                int pivotId;
                if (pivot == null) {
                    pivot = getFirstPoint();
                    pivotId = pivot.getId();
                } else {
                    pivotId = pivot.getId();
                }
                ContentValues[] values = new ContentValues[points.size() - 1];
                int i = 0;
                for (AwesomePoint ap: points) {
                    boolean isPivot = pivotId >= 0 && ap.getId() == pivotId;
                    if (!isPivot) {
                        ap.disableSaveToDB();
                        ap.moveBy(distance, heading, true, false);
                        ap.enableSaveToDB();
                        values[i++] = ap.toContentValues(null);
                    }
                }
                AwesomeTables.TriggerControl.disableTriggers(app);
                app.getContentResolver().bulkInsert(AwesomeTables.Points.CONTENT_URI, values);
                AwesomeTables.TriggerControl.enableTriggers(app);
                if (to == null) {
                    pivot.moveBy(distance, heading, true, addUndoCheckpoint);
                } else {
                    pivot.move(to, true, addUndoCheckpoint);
                }
                points.updatePointsList();
            } else { // SHAPE_CIRCLE
                Logger.d(TAG, "move polygon .2");
                if (pointsCount == 1) { // Center point only. No radius defined yet
                    Logger.d(TAG, "move polygon .3");
                } else if (pointsCount > 1) { // Center and radius point defined
                    Logger.d(TAG, "move polygon .4");
                    LatLng newCenter = SphericalUtil.computeOffset(getCircleCenter(), distance, heading);
                    AwesomePoint first = getFirstPoint();
                    AwesomePoint second = first.next;
                    first.enableSaveToDB();
                    first.move(newCenter, true, addUndoCheckpoint);
                    second.enableSaveToDB();
                    second.moveBy(distance, heading, true, false);
                    this.circleRadius = SphericalUtil.computeDistanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);
                    points.clear();
                    points.add(first);
                    points.add(second);
                    polygonOptions.getPoints().clear();
                    polygonOptions.addAll(Utils.getCirclePoints(newCenter, circleRadius));
                }
            }
        }
        if(titleLabel != null) {
            LatLng pos = titleLabel.getPosition();
            this.titleLabelPosition = SphericalUtil.computeOffset(pos, distance, heading);
            titleLabel.setPosition(this.titleLabelPosition);
        }
        setSelected(false);
        update();
        if(holes != null) {
            for(AwesomePolygon hole : holes) {
                if(!hole.equals(this)) {
                    hole.moveBy(null, null, distance, heading, addUndoCheckpoint);
                }
            }
        }
        setIsHole(parent, isHole, false);
        Logger.d(TAG, "move polygon .5");
    }

    private void checkIfContainedDialog() {
        // Sends a local broadcast carrying this polygon's id as the /polygonId extra.
        Intent intent = new Intent("com.privotec.agromeasuremappro.action.CHECK_POLYGON_CONTAINED");
        intent.putExtra("/polygonId", getId());
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    public ArrayList<LatLng> precalculateMove(AwesomePoint pivotPoint, LatLng fromPoint, LatLng toPos) {
        return precalculateMove(pivotPoint, fromPoint, toPos.latitude, toPos.longitude);
    }

    /**
     * Computes preview positions without changing any state. For non-circles the pivot gets the
     * target exactly and the rest shift by the same degree offset; a circle returns a ring around
     * the target with the current radius. It returns null with no points and an empty list for a
     * circle with only a center.
     */
    public ArrayList<LatLng> precalculateMove(AwesomePoint pivotPoint, LatLng fromPoint, double toLatitude, double toLongitude) {
        int pointsCount = getPointsCount();
        ArrayList<LatLng> list = null;
        if(pointsCount > 0) {
            list = new ArrayList<>();
            if (shape != SHAPE_CIRCLE) {
                double offX = toLatitude - fromPoint.latitude;
                double offY = toLongitude - fromPoint.longitude;
                int pivotId = AwesomePoint.NO_ID;
                if (pivotPoint != null) {
                    pivotId = pivotPoint.getId();
                }
                for (AwesomePoint ap : points) {
                    if (ap.id == pivotId) {
                        list.add(new LatLng(toLatitude, toLongitude));
                    } else {
                        list.add(new LatLng(ap.latitude + offX, ap.longitude + offY));
                    }
                }
            } else { // SHAPE_CIRCLE
                if (pointsCount == 1) { // Center point only. No radius defined yet
                } else if (pointsCount > 1) { // Center and radius point defined
                    list = Utils.getCirclePoints(toLatitude, toLongitude, this.circleRadius);
                }
            }
        }
        return list;
    }

    public boolean movePoint(int index, LatLng to) {
        return points != null ? movePoint(points.get(index), to, true) : false;
    }

    public boolean movePoint(LatLng point, LatLng to) {
        if (points != null) {
            for (AwesomePoint ap : points) {
                if (ap.equals(point)) {
                    return movePoint(ap, to, true);
                }
            }
        }
        return false;
    }

    public boolean movePoint(AwesomePoint point, LatLng to, boolean updateAltitude) {
        return movePoint(point, to, updateAltitude, true);
    }

    /**
     * Does nothing when the point is null or the Path was removed. The point moves, its cached
     * position and the Path are updated, and with updateAfter set the circle radius and the whole
     * shape are recomputed.
     */
    public boolean movePoint(AwesomePoint point, LatLng to, boolean updateAltitude, boolean updateAfter) {
        if (point != null && path != null) {
            point.move(to, updateAltitude);
            int pointIndex = point.getIndex();
            points.setPoint(pointIndex, to);
            path.setPoints(points.getPoints());
            if(updateAfter) {
                updateCircle();
                update();
            }
        }
        return false;
    }

    /**
     * For a circle, measures the radius from the center to the next point, trims the list to those
     * two points and regenerates the ring around the center.
     */
    private void updateCircle() {
        if(points != null && points.size() > 1 && shape == SHAPE_CIRCLE) {
            AwesomePoint first = points.getFirst();
            AwesomePoint second = first.next;
            circleRadius = SphericalUtil.computeDistanceBetween(first.latitude, first.longitude, second.latitude, second.longitude);
            points.clear();
            points.add(first);
            points.add(second);
            Logger.d(TAG, "new radius here: " + circleRadius);
            polygonOptions.getPoints().clear();
            polygonOptions.addAll(Utils.getCirclePoints(first.latitude, first.longitude, circleRadius));
            update();
        }
    }

    public boolean removePointById(int pointId) {
        return points != null ? removePoint(points.getById(pointId)) : false;
    }
    
    public boolean removePointByIndex(int index) {
        return points != null ? removePoint(points.get(index)) : false;
    }

    public boolean removePointAt(LatLng point) {
        if (points != null) {
            for (AwesomePoint ap : points) {
                if (ap.getPosition().equals(point)) {
                    return removePoint(ap);
                }
            }
        }
        return false;
    }

    /**
     * Neighbours are read before the point is unlinked. The following point rebuilds its distance
     * label because its segment now starts at the earlier point, and icons are redrawn for a
     * neighbour that became the first or last point. A null point does nothing.
     */
    public boolean removePoint(AwesomePoint point) {
        if (point != null) {
            AwesomePoint nextPoint = null;
            AwesomePoint prevPoint = null;
            // Only if there's more than one point, otherwise we'll have null exceptions.
            if(points.size() > 1) {
                nextPoint = point.next;
                prevPoint = point.prev;
            }
            point.remove();
            points.remove(point);

            // Updates the point after and the point before the one being removed.
            if(nextPoint != null) {
                nextPoint.updateDistanceLabel();
                if(nextPoint.equals(getFirstPoint())) {
                    nextPoint.updateIcon();
                }
            }
            if(prevPoint != null && prevPoint.equals(getLastPoint())) {
                prevPoint.updateIcon();
            }

            updateIndexes();
            // The points after it moved down one index, which the stored rows must follow, so an
            // undo puts a removed point back at its own place.
            savePoints(false);
            update();
        }
        return false;
    }

    private void updateIndexes() {
        if(points != null) {
            points.updateIndexes();
        }
    }

    /**
     * Starts the marker at the top edge of the screen directly above its target (same screen x, y
     * 0) and slides it down to the target over 500 ms on a linear path; it needs app.mMap to be
     * set.
     */
    private void animateMarker(Marker marker, LatLng toPosition) {
        if(marker != null) {
            Projection proj = app.mMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            LatLng startLatLng = proj.fromScreenLocation(new Point(startPoint.x, 0));
            marker.setPosition(startLatLng);
            MarkerAnimation.animateMarker(marker, toPosition, new LatLngInterpolator.Linear(), 500);
        }
    }

    public void enableUpdate() {
        canUpdate = true;
    }

    public void disableUpdate() {
        canUpdate = false;
    }

    /**
     * Area and perimeter are computed without rewriting the label so setLabelTitle runs once
     * afterwards. needsSave is read before the points message, so the first update of a shape with
     * no map Polygon yet also writes its row.
     */
    public void update() {
        if(canUpdate) {
            if(path != null && points != null) {
                path.setPoints(points.getPoints());
            }
            boolean needsSave = polygon == null;
            sendMessage(MSG_SET_POINTS);
            updateArea(false);
            updatePerimeter(false);
            Logger.d(TAG, "update - (area=" + area + "; perimeter=" + perimeter + ")");
            setLabelTitle(title);
            app.cluster();
            if (needsSave) {
                saveToDB();
            }
        }
    }

    /**
     * Runs on the main thread, adds the map Polygon only when polygonOptions has points, and
     * records it in mPolygonsCache so a tapped map Polygon can be traced back to this object.
     */
    private void createPolygonUi() {
        if(polygon == null) {
            if (polygonOptions.getPoints().size() > 0) {
                polygon = app.mMap.addPolygon(polygonOptions);
                app.mPolygonsCache.put(polygon, this);
            }
        }
    }

    /**
     * Handled on the main thread for MSG_SET_POINTS; adds the map Polygon on first use, then
     * pushes the current points, the ring for a circle, to it and the Path. An empty point list
     * leaves both unchanged.
     */
    public void setPointsUi() {
        List<LatLng> ps = getPoints();
        if(polygon == null) {
            if (polygonOptions != null) {
                if (polygonOptions.getPoints() != null) {
                    if (polygonOptions.getPoints().size() > 0) {
                        polygon = app.mMap.addPolygon(polygonOptions);
                        app.mPolygonsCache.put(polygon, this);
                    }
                }
            }
        }
        if (ps.size() > 0) {
            if (polygon != null) {
                polygon.setPoints(ps);
            }
            if (path != null) {
                path.setPoints(ps);
            }
        }
    }

    public void updateArea() {
        updateArea(true);
    }

    /**
     * For polygons and rectangles the area of every ring in polygonOptions holes is subtracted,
     * using BigDecimal for the sums, unless this shape is itself a hole; an outline of 10,000 with
     * a hole of 2,500 gives 7,500. A circle's area comes from its radius alone.
     */
    public void updateArea(boolean updateTitle) {
        if(canUpdate) {
            switch (shape) {
                case SHAPE_POLYGON:
                case SHAPE_RECTANGLE:
                    BigDecimal totalHoleAreas = new BigDecimal(0);
                    if (!isHole && polygonOptions != null) {
                        if (polygonOptions.getHoles() != null) {
                            for (List<LatLng> hole : polygonOptions.getHoles()) {
                                totalHoleAreas = totalHoleAreas.add(new BigDecimal(SphericalUtil.computeArea(hole)));
                            }
                        }
                    }
                    this.area = new BigDecimal(Utils.getPolygonArea(getPoints()))
                            .subtract(totalHoleAreas).doubleValue();
                    break;
                case SHAPE_CIRCLE:
                    this.area = Utils.getCircleArea(circleRadius);
                    break;
            }
            if (updateTitle && titleLabel != null) {
                setLabelTitle(title);
            }
        }
    }

    private void updatePerimeter() {
        updatePerimeter(true);
    }

    /**
     * Polygons and rectangles take their perimeter from the Path length and keep the old value
     * when there is no Path; circles compute it from the radius.
     */
    private void updatePerimeter(boolean updateTitle) {
        if(canUpdate) {
            switch (shape) {
                case SHAPE_POLYGON:
                case SHAPE_RECTANGLE:
                    if(path != null) {
                        this.perimeter = path.updateLength();
                    }
                    break;
                case SHAPE_CIRCLE:
                    this.perimeter = Utils.getCirclePerimeter(circleRadius);
                    break;
            }
            if(updateTitle && titleLabel != null) {
                setLabelTitle(title);
            }
        }
    }

    public double getPerimeter() {
        return perimeter;
    }

    /**
     * The title label can only be shown while the shape is locked, whatever visible asks for.
     */
    public void setTitleLabelVisible(boolean visible) {
        if(titleLabel != null) {
            titleLabel.setVisible(isLocked && visible);
        }
    }

    public boolean isTitleSet() {
        return isTitleSet;
    }

    /**
     * Marks the title as chosen by hand so default names stop replacing it; the label itself is
     * not rewritten here.
     */
    public void setTitle(String title) {
        this.title = title;
        isTitleSet = true;
        saveToDB(false);
    }

    public void setLabelTitle(String text) {
        setLabelTitle(text, getLabelTitlePosition(), false);
    }

    /**
     * this.title keeps the plain text, while the label adds a line for the area and optionally one
     * for the perimeter. Nothing else happens while unlocked. A null position falls back to the
     * stored title position and then to a computed one. The label is created on first use with a
     * tag built from this polygon's id, and the row is saved without an undo checkpoint.
     */
    public void setLabelTitle(String text, LatLng position, boolean makeIcon) {
        this.title = text;
        if(isLocked) {
            if(showAreaMeasure) {
                text += "\n" + app.getAreaString(area);
            }
            if(showPerimeterMeasure) {
                text += "\n" + app.getIntermediateDistanceString((float) perimeter);
            }
            Logger.i(TAG, "setLabelTitle - (title=" + text + ")");
            if(position == null) {
                if(this.titleLabelPosition == null) {
                    position = getLabelTitlePosition();
                } else {
                    position = this.titleLabelPosition;
                }
            }
            if(titleLabel == null) {
                int id = getId();
                titleIconGenerator.setStyle(8);
                titleIconGenerator.setTextSize(descriptionTextSize);
                titleIconGenerator.setContentPadding(0, 0, 0, 0);
                MarkerOptions mo = new MarkerOptions()
                        .position(position)
                        .visible(app.privatePrefs.getBoolean("show-labels", true) && isLocked)
                        .alpha(Label.convertAlpha(app.privatePrefs.getInt("description-alpha", 200)))
                        .draggable(true)
                        .title(text);
                titleLabel = new Label(app, this, mo, titleIconGenerator, "isTitleLabel" + id, false);
                titleLabel.create();
                isTitleSet = true;
            } else {
                titleLabel.setTitle(text, makeIcon);
            }
            if(titleLabel != null) {
                if(position != null) {
                    titleLabel.setPosition(position);
                }
                titleLabel.setVisible(app.privatePrefs.getBoolean("show-labels", true) && isLocked);
            }
            saveToDB(false);
        }
    }

    public void updateTitleLabel() {
        setLabelTitle(this.title, null, true);
    }

    public void setLabelTitlePosition(LatLng titlePosition) {
        Logger.i(TAG, "setLabelTitlePosition - (title=" + title + ")");
        this.titleLabelPosition = titlePosition;
        if(this.titleLabel != null) {
            this.titleLabel.setPosition(this.titleLabelPosition);
        }
        saveToDB();
    }

    /**
     * A stored position is used as it is. For a buffer the center's Mercator y is reduced by 20 dp
     * converted to pixels, in a projection whose world width is the Earth's semi-major axis, which
     * places the label north of the center so it does not sit on the source shape's own label.
     */
    public LatLng getLabelTitlePosition() {
        if(titleLabelPosition == null) {
            LatLng position;
            switch (shape) {
                case AwesomePolygon.SHAPE_CIRCLE:
                    position = getCircleCenter();
                    break;
                case AwesomePolygon.SHAPE_POLYGON:
                default:
                    position = Utils.getPolygonCenter(points.getPoints());
                    // If it's a buffered polygon, raise the label on pixels.
                    if(isBuffer) {
                        SphericalMercatorProjection mercator = new SphericalMercatorProjection(SphericalUtil.getSemiMajorAxis());
                        com.google.maps.android.projection.Point point = mercator.toPoint(position);
                        int offset = Utils.convertDipToPixels(app, 20);
                        position = mercator.toLatLng(new com.google.maps.android.projection.Point(point.x, point.y-offset));
                    }
                    break;
            }
            return position;
        }
        return titleLabelPosition;
    }

    public void undo() {
    }

    public void redo() {
    }

    /**
     * Rebuilds every map object for this polygon under mLock: clustering and updates are paused,
     * shallowRemove clears the UI, initialize makes fresh options and a new Path, and the points
     * are created again. The lock, surface and hole states are reapplied through their setters
     * with force, holes are rescanned under app.mLocker, and one final update runs after
     * canCluster is restored to its earlier value.
     */
    public void refresh() {
        mLock.lock();
        try {
            if(points != null) {
                Logger.d(TAG, "shallowRefresh - started (id=" + id + ")");
                boolean wasCluster = app.canCluster;
                app.canCluster = false;
                canUpdate = false;
                shallowRemove();
                initialize();
                if(path != null) {
                    path.canUpdate = false;
                }

                int size = points.size();
                if(shape != SHAPE_CIRCLE) { // Polygon and Rectangle

                    // Create polygon options
                    polygonOptions.addAll(points.getPoints());

                    // Set points and parent
                    int index = 0;
                    for(AwesomePoint ap: points) {
                        ap.parent = this;
                        // Indexes are renumbered from 0 in list order as each point is recreated.
                        ap.index = index++;
                        ap.create(true, true, false);
                    }
                } else { // Circle
                    if(size > 0) {
                        AwesomePoint centerPoint = points.getFirst();
                        // The ring uses the stored circleRadius; setCircleRadius below measures it
                        // again from the radius point.
                        polygonOptions.addAll(Utils.getCirclePoints(centerPoint.getPosition(), circleRadius));
                        setCircleCenter(centerPoint);
                    }
                    if(size > 1) {
                        setCircleRadius(points.get(1));
                    }
                }

                if(size > 0) {
                    sendMessage(MSG_SET_POINTS);
                }

                setLabelTitle(title);

                // Restores state after the UI objects were removed.
                setLocked(isLocked, true, false);
                setNoSurface(noSurface, true);
                setIsHole(parent, isHole, true);

                // Attach the holes to this polygon.
                if(!isHole || isBuffer) {
                    synchronized (app.mLocker) {
                        refreshHoles();
                    }
                }

                if(path != null) {
                    path.canUpdate = true;
                }
                app.canCluster = wasCluster;
                canUpdate = true;
                update();
                Logger.d(TAG, "shallowRefresh - finished (id=" + id + ")");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes shallowly from UI and RAM, without database or triggers.
     */
    public void shallowRemove() {
        // Database rows and the points list survive; polygon, label and Path objects go, and the
        // Path is set to null so initialize builds a new one.
        if(points != null) {
            for(AwesomePoint p : points) {
                if(p != null) {
                    p.remove();
                }
            }
        }
        if(titleLabel != null) {
            titleLabel.remove();
            titleLabel = null;
        }
        if(polygon != null) {
            sendMessage(MSG_REMOVE_POLYGON);
        }
        if(polygonOptions != null) {
            polygonOptions = null;
        }
        if(holes != null) {
            holes.clear();
            holes = null;
        }
        if(path != null) {
            path.remove();
            path = null;
        }
    }
    /**
     * Rebuilds the measurement text of every distance label and, when the title label exists, its
     * icon with the area and perimeter lines.
     */
    public void reloadMeasures() {
        if(points != null) {
            for (AwesomePoint p : points) {
                p.updateDistanceLabelMeasure();
            }
        }
        if(titleLabel != null) {
            setLabelTitle(title, getLabelTitlePosition(), true);
        }
    }

    /**
     * Visibility and geodesic settings are read again from preferences, while colours, widths,
     * sizes and alphas come from this polygon's fields.
     */
    public void refreshUi() {
        if(titleLabel != null) {
            titleLabel.setAlphaInt(descLabelAlpha);
            titleLabel.setTextSize(descriptionTextSize);
        }
        polygonOptions.visible(app.privatePrefs.getBoolean("show-polygons", true));
        polygonOptions.fillColor(fillColor);
        // Only a circle draws its outline with the polygon stroke; the other shapes use path.
        polygonOptions.strokeWidth(shape == SHAPE_CIRCLE ? strokeWidth : 0);
        polygonOptions.geodesic(app.privatePrefs.getBoolean("is-geodesic", false));
        if(polygon != null) {
            sendMessage(MSG_REFRESH_UI);
        }
        if(path != null) {
            path.refreshUi();
        }
    }

    public void removePerm(boolean emptyLists, boolean removeFromParent) {
        removePerm(emptyLists, removeFromParent, true);
    }

    /**
     * isRemoved is set first so the rescans below skip this polygon. Points are removed from the
     * map with their own saving off, buffers rebuild their holes without it, a buffer unregisters
     * from its parent's map, and a normal polygon makes its parent rescan when removeFromParent is
     * set. Clustering is paused and run once at the end when clusterAfter is true, and the row is
     * deleted last.
     */
    public void removePerm(boolean emptyLists, boolean removeFromParent, boolean clusterAfter) {
        isRemoved = true;
        if(clusterAfter) {
            app.canCluster = false;
        }
        if(points != null) {
            for(AwesomePoint p : points) {
                if(p != null) {
                    p.disableSaveToDB();
                    p.remove();
                    p.enableSaveToDB();
                }
            }
            if(emptyLists) {
                points.clear();
                points = null;
            }
        }
        if(titleLabel != null) {
            titleLabel.remove();
            titleLabel = null;
        }
        if(polygon != null) {
            sendMessage(MSG_REMOVE_POLYGON);
        }
        if(polygonOptions != null) {
            polygonOptions = null;
        }
        if(buffers != null) {
            for (int pid : buffers.keySet()) {
                AwesomePolygon buffer = buffers.get(pid);
                buffer.refreshHoles();
            }
        }
        if(parent != null) {
            if(isBuffer) {
                if(parent.buffers != null) {
                    parent.buffers.remove(Integer.valueOf(id));
                }
            }
            if(!isBuffer && removeFromParent) {
                parent.refreshHoles();
            }
        }
        if(path != null) {
            path.remove();
            path = null;
        }
        if(clusterAfter) {
            app.canCluster = true;
            app.cluster();
        }
        deleteFromDB();
    }

    /**
     * Markers are removed with per-point saving off, then the stored points for this polygon id
     * are deleted in one call. The Path is removed from the map but kept, so points added later
     * draw on it again.
     */
    public void removeAllPoints() {
        if(points != null) {
            for(AwesomePoint p : points) {
                if(p != null) {
                    p.disableSaveToDB();
                    p.remove();
                    p.enableSaveToDB();
                }
            }
            points.clear();
            points = null;
            AwesomeTables.Points.deletePoints(app, id);
        }
        if(polygonOptions != null) {
            polygonOptions.getPoints().clear();
        }
        if(path != null) {
            path.remove();
        }
        app.canCluster = true;
        app.cluster();
    }

    /**
     * True when at least one vertex of poly2's closed ring lies inside this shape.
     */
    public boolean overlaps(AwesomePolygon poly2) {
        boolean overlaps = false;
        List<LatLng> points2 = poly2.getPoints();
        if(poly2 != null && points2 != null) {
            points2 = PolyUtil.closePolygon(points2);
            int hits = getOverlapHits(points2);
            overlaps = hits > 0;
        }
        return overlaps;
    }

    /**
     * Every vertex of poly2's ring must lie inside, including the closing vertex that closePolygon
     * adds: a square with four corners becomes five points and all five must hit. A shape never
     * contains itself, and a hole never contains anything.
     */
    public boolean contains(AwesomePolygon poly2) {
        boolean contains = false;
        List<LatLng> points2 = poly2.getPoints();
        if(poly2 != this && !isHole && points2 != null) {
            points2 = PolyUtil.closePolygon(points2);
            contains = contains(points2);
        }
        return contains;
    }

    private boolean contains(List<LatLng> points) {
        int hits = getOverlapHits(points);
        return hits == points.size();
    }

    private int getOverlapHits(List<LatLng> points) {
        int hits = 0;
        for(LatLng p : points) {
            hits += contains(p);
        }
        return hits;
    }

    /**
     * Returns 1 or 0 rather than a boolean so getOverlapHits can sum hits; the geodesic flag comes
     * from polygonOptions, which must not be null.
     */
    public int contains(LatLng p) {
        List<LatLng> ps = PolyUtil.closePolygon(getPoints());
        return PolyUtil.containsLocation(p, ps, polygonOptions.isGeodesic()) ? 1 : 0;
    }

    /**
     * Delegates to the static winding test on this shape's closed ring; any nonzero result means
     * the point is inside.
     */
    public int winds(LatLng p) {
        int wn = 0;    // the winding number counter
        List<LatLng> ps = PolyUtil.closePolygon(getPoints());
        if(ps!=null){
            wn = winds(ps.toArray(new LatLng[ps.size()]), p);
        }
        return wn;
    }

     /**
      * Crossing-number test with latitude as x and longitude as y. Only edges from each vertex to
      * the next are read, so the ring must repeat its first vertex at the end. For the square 0,0
      * 0,2 2,2 2,0 0,0 and point 1,1, only the edge from 2,2 to 2,0 crosses to the right, so the
      * count is 1 and the point is inside.
      */
     public static int contains(LatLng[] v, LatLng p) {
        int cn = 0;    // the crossing number counter
        // loop through all edges of the polygon
        for (int i=0; i < v.length - 1; i++) {    // edge from V[i] to V[i+1]
            if (((v[i].longitude <= p.longitude) && (v[i+1].longitude > p.longitude))    // an upward crossing
                || ((v[i].longitude > p.longitude) && (v[i+1].longitude <=  p.longitude))) { // a downward crossing
                // compute the actual edge-ray intersect x-coordinate
                float vt = (float)((p.longitude - v[i].longitude) / (v[i+1].longitude - v[i].longitude));
                if (p.latitude < v[i].latitude + vt * (v[i+1].latitude - v[i].latitude)) // P.x < intersect
                     ++cn;   // a valid crossing of y=P.y right of P.x
            }
        }
        return (cn&1);    // 0 if even (out), and 1 if odd (in)
    }

    /**
     * Winding-number test in the same axes; the sign follows the ring's direction. For the square
     * 0,0 0,2 2,2 2,0 0,0 and point 1,1, the downward edge from 2,2 to 2,0 has the point on its
     * right, giving -1, which is nonzero and therefore inside.
     */
    public static int winds(LatLng[] v, LatLng p) {
        int wn = 0;    // the winding number counter

        // loop through all edges of the polygon
        for (int i=0; i < v.length-1; i++) {   // edge from V[i] to  V[i+1]
            if (v[i].longitude <= p.longitude) {         // start y <= P.y
                if (v[i+1].longitude  > p.longitude)      // an upward crossing
                     if (isLeft( v[i], v[i+1], p))  // P left of  edge
                         ++wn;            // have  a valid up intersect
            }
            else {                       // start y > P.y (no test needed)
                if (v[i+1].longitude  <= p.longitude)     // a downward crossing
                     if (!isLeft( v[i], v[i+1], p))  // P right of  edge
                         --wn;            // have  a valid down intersect
            }
        }
        return wn;
    }

    /**
     * Sign of the cross product of a to b and a to c in the latitude-longitude plane; a collinear
     * point gives false.
     */
    public static boolean isLeft(LatLng a, LatLng b, LatLng c) {
        return ((b.latitude - a.latitude) * (c.longitude - a.longitude)
                - (b.longitude - a.longitude) * (c.latitude - a.latitude)) > 0;
    }

    /**
     * Reads this polygon's own row by id; exceptions are printed and ignored, and the cursor is
     * closed in every case.
     */
    @Override
    public void loadFromDB() {
        Cursor c = null;
        try {
            Uri uri = AwesomeTables.Polygons.getContentUri(id);
            c = app.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    loadFromCursor(c);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Saving is off during the load so the setters, which also update the map, write nothing; an
     * unlocked row still makes this app.mCurrentPolygon through setLocked. showPinsWhenUnlocked is
     * assigned before setPinsAlwaysVisible, which turns it on again when pins are shown.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        canSave = false;
        this.id = c.getInt(AwesomeTables.Polygons.INDEX_POLYGON_ID);
        this.title = c.getString(AwesomeTables.Polygons.INDEX_TITLE);
        this.description = c.getString(AwesomeTables.Polygons.INDEX_DESCRIPTION);
        // Shape and point count are not read here.
        setStrokeColor(c.getInt(AwesomeTables.Polygons.INDEX_LINE_COLOR));
        setStrokeWidth(c.getInt(AwesomeTables.Polygons.INDEX_LINE_WIDTH));
        setFillColor(c.getInt(AwesomeTables.Polygons.INDEX_AREA_COLOR));
        this.area = c.getDouble(AwesomeTables.Polygons.INDEX_TOTAL_AREA);
        this.perimeter = c.getDouble(AwesomeTables.Polygons.INDEX_TOTAL_PERIMETER);
        setLocked(c.getInt(AwesomeTables.Polygons.INDEX_IS_LOCKED) > 0, false);
        setIsHole(null, c.getInt(AwesomeTables.Polygons.INDEX_IS_HOLE) > 0, false);
        this.showPinsWhenUnlocked = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PINS_WHEN_UNLOCKED) > 0;
        setPinsAlwaysVisible(c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PINS) > 0, false, false);
        setNoSurface(c.getInt(AwesomeTables.Polygons.INDEX_NO_SURFACE) > 0, false);
        this.showDistances = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_DISTANCES) > 0;
        this.showAreaMeasure = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_AREA_MEASURE) > 0;
        this.showPerimeterMeasure = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PERIM_MEASURE) > 0;
        setDescriptionTextSize(c.getInt(AwesomeTables.Polygons.INDEX_DESC_TEXT_SIZE));
        setDistancesTextSize(c.getInt(AwesomeTables.Polygons.INDEX_DIST_TEXT_SIZE));
        setDescriptionLabelAlpha(c.getInt(AwesomeTables.Polygons.INDEX_DESC_LABEL_ALPHA));
        setDistanceLabelsAlpha(c.getInt(AwesomeTables.Polygons.INDEX_DIST_LABEL_ALPHA));
        this.isBuffer = c.getInt(AwesomeTables.Polygons.INDEX_IS_BUFFER) > 0;
        this.parentId = c.getInt(AwesomeTables.Polygons.INDEX_PARENT_ID);

        setLabelTitlePosition(new LatLng(c.getDouble(AwesomeTables.Polygons.INDEX_TITLE_LABEL_LAT), c.getDouble(AwesomeTables.Polygons.INDEX_TITLE_LABEL_LON)));

        canSave = true;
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
     * An update by id is tried first and an insert is made only when no row changed, so one call
     * both creates and rewrites the row. It returns false without writing while saving is off.
     */
    @Override
    public boolean saveToDB(boolean addUndoCheckpoint) {
        if(canSave) {
            app.onSavingChanges();
            Logger.d(TAG, "saving polygon to database (id=" + id + "; locked=" + isLocked + ")");
            Uri uri;
            ContentResolver cr = app.getContentResolver();
            // With a checkpoint the change goes through precommitChanged; without one the write
            // runs with triggers disabled.
            if(addUndoCheckpoint) {
                Logger.d(TAG, "saving polygon to database CHECKPOINT (id=" + id + "; locked=" + isLocked + ")");
                app.precommitChanged();
            } else {
                AwesomeTables.TriggerControl.disableTriggers(app);
            }
            uri = AwesomeTables.Polygons.getContentUri(id);
            ContentValues values = toContentValues(null);
            if (cr.update(uri, values, null, null) == 0) {
                cr.insert(AwesomeTables.Polygons.CONTENT_URI, values);
            }
            if(!addUndoCheckpoint) {
                AwesomeTables.TriggerControl.enableTriggers(app);
            }
            app.onChangesSaved();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when saving is on and at least one row was deleted.
     */
    @Override
    public boolean deleteFromDB() {
        if(canSave) {
            Logger.d(TAG, "deleting polygon from database");
            Uri uri = AwesomeTables.Polygons.getContentUri(id);
            int result = app.getContentResolver().delete(uri, null, null);
            if (result > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return title;
    }

    /**
     * Column names match what loadFromCursor reads by index; the title position is taken from the
     * live label when it exists, otherwise from getLabelTitlePosition.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        cv.put("polygon_id", id);
        cv.put("title", title);
        cv.put("description", description == null ? "" : description);
        cv.put("shape", getShape());
        cv.put("num_points", getPointsCount());
        cv.put("line_color", getStrokeColor());
        cv.put("line_width", getStrokeWidth());
        cv.put("area_color", getFillColor());
        cv.put("total_area", area);
        cv.put("total_perimeter", getPerimeter());
        cv.put("is_locked", isLocked);
        cv.put("is_hole", isHole);
        cv.put("show_pins", showPins);
        cv.put("show_pins_when_unlocked", showPinsWhenUnlocked);
        cv.put("no_surface", noSurface);
        cv.put("show_distances", showDistances);
        cv.put("show_area_measure", showAreaMeasure);
        cv.put("show_perim_measure", showPerimeterMeasure);
        cv.put("desc_text_size", descriptionTextSize);
        cv.put("dist_text_size", distancesTextSize);
        cv.put("desc_alpha", getDescLabelAlpha());
        cv.put("dist_alpha", getDistanceLabelAlpha());
        cv.put("is_buffer", isBuffer);
        cv.put("parent_id", parentId);
        LatLng titlePos;
        if(titleLabel != null) {
            titlePos = titleLabel.getPosition();
        } else {
            titlePos = getLabelTitlePosition();
        }
        cv.put("title_label_lat", titlePos.latitude);
        cv.put("title_label_lon", titlePos.longitude);
        return cv;
    }

    /**
     * Posting is asynchronous even on the main thread, so the handler reads polygonOptions when
     * the message is handled and applies the latest values. Callers check that polygon is not null
     * before sending the codes the handler dereferences directly.
     */
    private void sendMessage(int msg) {
        handler.sendMessage(handler.obtainMessage(msg, this));
    }

    /**
     * Creating this geometry means a full refresh, which rebuilds every map object from the
     * current fields.
     */
    @Override
    public void create() {
        refresh();
    }

    @Override
    public void remove() {
        shallowRemove();
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     * Selecting shows all pins and remembers the previous showPins for deselection; repeating the
     * current state changes nothing. Saving is switched back on at the end whatever its state was
     * before the call.
     */
    @Override
    public void setSelected(boolean selected) {
        // Saving is off while the colours are swapped so the gray highlight colours never reach
        // the database; the real colours are kept in origStrokeColor and origFillColor.
        disableSaveToDB();
        if(selected != isSelected) {
            if(selected) {
                wasPinsShown = showPins;
                origStrokeColor = getStrokeColor();
                origFillColor = getFillColor();
                setStrokeColor(Color.GRAY);
                setFillColor(Color.argb(150, 80, 80, 80));
                setPinsVisible(true, false);
            } else {
                setStrokeColor(origStrokeColor);
                setFillColor(origFillColor);
                setPinsVisible(wasPinsShown, false);
            }
            isSelected = selected;
        }
        enableSaveToDB();
    }

    @Override
    public void showInfoWindow() {
        if(titleLabel != null) {
            titleLabel.showInfoWindow();
        }
    }

    /**
     * Stores the description and saves without an undo checkpoint.
     */
    public void setDescriptionText(String descriptionText) {
        this.description = descriptionText;
        saveToDB(false);
    }

    public AwesomePoint getPointById(int pointId) {
        return points != null ? points.getById(pointId) : null;
    }

    /**
     * Re-enables saving on every point, for example after a batch in which points were written in
     * bulk.
     */
    public void enablePointsSaveToDB() {
        if(points != null) {
            for (AwesomePoint p : points) {
                p.enableSaveToDB();
            }
        }
    }

    /**
     * Applies one change per message to the live map Polygon on the main thread. Unknown codes are
     * ignored, and MSG_REMOVE_POLYGON unregisters and clears polygon, so a later MSG_SET_POINTS
     * adds a new map Polygon.
     */
    static class AwesomeHandler extends Handler {
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AwesomePolygon p = (AwesomePolygon)msg.obj;
            if(p != null) {
                switch (msg.what) {
                    case MSG_CREATE_POLYGON:
                        p.createPolygonUi();
                        break;
                    case MSG_SET_POINTS:
                        p.setPointsUi();
                        break;
                    case MSG_SET_POLYGON_VISIBILITY: {
                        p.polygon.setVisible(p.polygonOptions.isVisible());
                    }
                    break;
                    case MSG_SET_POLYGON_STROKE_WIDTH: {
                        p.polygon.setStrokeWidth(p.polygonOptions.getStrokeWidth());
                    }
                    break;
                    case MSG_SET_POLYGON_STROKE_COLOR: {
                        p.polygon.setStrokeColor(p.polygonOptions.getStrokeColor());
                    }
                    break;
                    case MSG_SET_POLYGON_FILL_COLOR:
                        p.polygon.setFillColor(p.polygonOptions.getFillColor());
                        break;
                    case MSG_SET_POLYGON_GEODESIC:
                        p.polygon.setGeodesic(p.polygonOptions.isGeodesic());
                        break;
                    case MSG_SET_POLYGON_HOLES:
                        Logger.i(TAG, "adding holes MSG_SET_POLYGON_HOLES 1");
                        if(p.polygon != null) {
                            Logger.i(TAG, "adding holes MSG_SET_POLYGON_HOLES 1");
                            p.polygon.setHoles(p.polygonOptions.getHoles());
                        }
                        break;
                    case MSG_REFRESH_UI: {
                        p.polygon.setVisible(p.polygonOptions.isVisible());
                        p.polygon.setGeodesic(p.polygonOptions.isGeodesic());
                        p.polygon.setFillColor(p.polygonOptions.getFillColor());
                        p.polygon.setStrokeWidth(p.polygonOptions.getStrokeWidth());
                        p.polygon.setStrokeColor(p.polygonOptions.getStrokeColor());
                    }
                    break;
                    case MSG_CLEAR_POLYGON_HOLES:
                        if(p.polygon != null) {
                            p.polygon.getHoles().clear();
                            p.polygon.setHoles(new ArrayList<List<LatLng>>());
                        }
                        break;
                    case MSG_REMOVE_POLYGON: {
                        if (p.polygon != null) {
                            p.app.mPolygonsCache.remove(p.polygon);
                            p.polygon.remove();
                            p.polygon = null;
                        }
                    } break;
                }
            }
        }
    }

    /**
     * Runs doSync on a background thread, since the query blocks.
     */
    class DoSync extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            doSync();
            return null;
        }
    }

    /**
     * Queries the polygon's sync URI. Blocking, so it should be
     * called off the main thread.
     */
    private void doSync() {
        app.getContentResolver().query(AwesomeTables.Polygons.getSyncUri(id), null, null, null, null);
    }

    /**
     * Returns the title, or an empty string when it is null.
     */
    @Override
    public String toString() {
        return title == null ? "" : title;
    }
}
