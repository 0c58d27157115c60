package com.privotec.measuremap.model;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to represent a Polyline with some helper functions.
 *
 */
public class Path {
    /**
     * Cached value for the total length of this line in meters.
     */
    public double length;
    /**
     * A flag you can toggle to prevent updating the length. Useful when you are going to add more
     * vertices to the line, so you want to defer this process.
     */
    public boolean canUpdate = true;

    final static int MSG_CREATE_POLYLINE = 0;
    final static int MSG_SET_POINTS      = 1;
    final static int MSG_REFRESH_UI      = 2;
    final static int MSG_SET_VISIBILITY  = 3;
    final static int MSG_SET_GEODESIC    = 4;
    final static int MSG_SET_WIDTH       = 5;
    final static int MSG_SET_COLOR       = 6;
    final static int MSG_REMOVE          = 7;

    /**
     * All Polyline work is posted to this one main-looper handler, so map calls run on the UI
     * thread and in the order they were requested, e.g. a create always runs before a later point
     * update.
     */
    static final AwesomeHandler handler = new AwesomeHandler();

    private App app;
    private AwesomePolygon parent;
    private Polyline polyline;
    private PolylineOptions options;
    private float width;
    private int color;

    private final static int DEF_WIDTH = 10;

    /**
     * Creates an empty Path object.
     * @param parent the parent object (AwesomePolygon)
     */
    public Path(AwesomePolygon parent) {
        app = App.getInstance();
        this.parent = parent;
        // Width and color are cached in fields because refreshUi and the handler read them from
        // here rather than from the options.
        width = app.privatePrefs.getInt("line-width", DEF_WIDTH);
        color = app.privatePrefs.getInt("line-color", Color.RED);
        initialize();
    }

    private void initialize() {
        options = new PolylineOptions()
                .clickable(true)
                .visible(app.privatePrefs.getBoolean("show-polygons", true))
                .geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
                .zIndex(Integer.MAX_VALUE)
                .color(color)
                .width(width);
    }

    /**
     * Adds a new point of this line.
     * @param p the new point to add.
     */
    public void addPoint(LatLng p) {
        // The constructor always builds the options, so this only matters if they are ever
        // cleared.
        if (options == null) initialize();
        options.add(p);
        // Until the handler has created the polyline, every new point asks for creation again; the
        // handler ignores the request while there are no points or once a polyline exists.
        if (polyline == null)
            sendMessage(MSG_CREATE_POLYLINE);
        else
            sendMessage(MSG_SET_POINTS);
    }

    /**
     * Sets points for that line (all points must be of {@link LatLng} type)
     * @param points the points to add
     */
    public void setPoints(List<LatLng> points) {
        if (options == null) initialize();
        options.getPoints().clear();
        // The list is copied, so later changes to the caller's list do not reach the options.
        options.addAll(new ArrayList<>(points));
        if (polyline == null)
            sendMessage(MSG_CREATE_POLYLINE);
        else
            sendMessage(MSG_SET_POINTS);
    }

    /**
     * Sets whether or not this line should draw a geodesic line.
     * @param isGeodesic a flag that indicates, if this line should draw geodesic line.
     */
    public void setGeodesic(boolean isGeodesic) {
        if (options != null) options.geodesic(isGeodesic);
        if (polyline != null) sendMessage(MSG_SET_GEODESIC);
    }

    /**
     * Returns the width for this line in pixels.
     * @return the width in pixels
     */
    public float getWidth() { return options.getWidth(); }

    /**
     * Sets the width for this line in pixels.
     * @param width the line width to draw
     */
    public void setWidth(float width) {
        if (options != null) options.width(width);
        this.width = width;
        if (polyline != null) sendMessage(MSG_SET_WIDTH);
    }

    /**
     * Returns the color of this line.
     * @return the color as a 32-bit ARGB value
     */
    public int getColor() { return options.getColor(); }

    /**
     * Sets the color for this line
     * @param color in the same format as {@link PolylineOptions#color(int)}
     */
    public void setColor(int color) {
        if (options != null) options.color(color);
        this.color = color;
        if (polyline != null) sendMessage(MSG_SET_COLOR);
    }

    /**
     * Whether to show this line
     * @param visible if set to false, the line will definitely be gone.
     */
    public void setVisible(boolean visible) {
        if (options != null) options.visible(visible);
        if (polyline != null) sendMessage(MSG_SET_VISIBILITY);
    }

    /**
     * Returns the cached value for the total length.
     * @return the total length in meters
     */
    public double getLength() { return length; }

    /**
     * Refreshes the UI when the user alters some settings.
     */
    public void refreshUi() {
        // Geodesic and visibility are re-read from preferences, but color and width come from the
        // cached fields set by setColor and setWidth.
        options.geodesic(app.privatePrefs.getBoolean("is-geodesic", false))
               .visible(app.privatePrefs.getBoolean("show-polygons", true))
               .color(color)
               .width(width);

        if (polyline != null) sendMessage(MSG_REFRESH_UI);
    }

    /**
     * Computes the total length of the line with SphericalUtil and caches it,
     * unless updating is disabled by {@link #canUpdate}.
     * @return the total length in meters (already cached)
     */
    public double updateLength() {
        // While canUpdate is false, the previous cached length is returned unchanged.
        if (canUpdate)
            length = SphericalUtil.computeLength(options.getPoints());
        return length;
    }

    /**
     * Actually creates a new polyline on the GoogleMap.
     */
    public void create() {
        if (polyline == null) sendMessage(MSG_CREATE_POLYLINE);
    }

    /**
     * Removes the polyline.
     */
    public void remove() {
        // The length is reset at once, but the polyline is only removed and nulled later on the
        // main thread. The removal is posted even before a polyline exists, so a create still
        // queued is undone too.
        sendMessage(MSG_REMOVE);
        length = 0;
    }

    private void sendMessage(int what) {
        // The Path itself travels as the message object so the static handler knows which line to
        // act on.
        handler.sendMessage(handler.obtainMessage(what, this));
    }

    static class AwesomeHandler extends Handler {
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Path p = (Path)msg.obj;
            App app = p.app;
            // Without a polyline, as after a removal handled since the message was posted, only a
            // create acts; new points ask for one, and the other changes wait in the options.
            if (p.polyline == null && msg.what != MSG_CREATE_POLYLINE) {
                if (msg.what == MSG_SET_POINTS) p.create();
                return;
            }
            switch (msg.what) {
                case MSG_CREATE_POLYLINE: // Create Polyline
                    // Creation is skipped for an empty point list, and a repeated create request
                    // does nothing once a polyline exists.
                    if (p.polyline == null && !p.options.getPoints().isEmpty()) {
                        p.polyline = app.mMap.addPolyline(p.options);
                        // The cache maps the drawn polyline back to its parent polygon.
                        app.mPolygonsCache.put(p.polyline, p.parent);
                    } break;
                case MSG_SET_POINTS: // Set Points
                    // Points come from the parent's points, not from this line's options; an empty
                    // list leaves the drawn line as it is.
                    List<LatLng> ps = p.parent.points.getPoints();
                    if (ps.size() > 0) p.polyline.setPoints(ps);
                    break;
                case MSG_REFRESH_UI: // Refresh UI
                    p.polyline.setVisible(p.options.isVisible());
                    p.polyline.setGeodesic(p.options.isGeodesic());
                    p.polyline.setColor(p.color);
                    p.polyline.setWidth(p.width);
                    break;
                case MSG_SET_VISIBILITY: // Toggle Visibility
                    p.polyline.setVisible(p.options.isVisible());
                    break;
                case MSG_SET_GEODESIC: // Toggle Geodesic
                    p.polyline.setGeodesic(p.options.isGeodesic());
                    break;
                case MSG_SET_WIDTH: // Set Width
                    p.polyline.setWidth(p.width);
                    break;
                case MSG_SET_COLOR: // Set Color
                    p.polyline.setColor(p.color);
                    break;
                case MSG_REMOVE: // Remove
                    app.mPolygonsCache.remove(p.polyline);
                    p.polyline.remove();
                    p.polyline = null;
                    break;
            }
        }
    }
}
