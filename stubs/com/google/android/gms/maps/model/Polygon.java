// Stand-in for Google Play services maps: Polygon, a polygon the map holds until remove().
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a polygon's outline, holes and style from its options; setters store the value then call
 * map.objectChanged, and remove calls map.removeObject.
 */
public final class Polygon {
    private final GoogleMap map;
    private List<LatLng> points;
    private List<List<LatLng>> holes;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        holes = copyHoles(options.getHoles());
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        geodesic = options.isGeodesic();
        clickable = options.isClickable();
    }

    private static List<List<LatLng>> copyHoles(List<? extends List<LatLng>> holes) {
        List<List<LatLng>> copy = new ArrayList<>();
        for (List<LatLng> hole : holes) copy.add(new ArrayList<>(hole));
        return copy;
    }

    public void remove() {
        map.removeObject(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.objectChanged();
    }

    public List<List<LatLng>> getHoles() {
        return copyHoles(holes);
    }

    public void setHoles(List<? extends List<LatLng>> holes) {
        this.holes = copyHoles(holes);
        map.objectChanged();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        map.objectChanged();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        map.objectChanged();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        map.objectChanged();
    }

    /**
     * The public class also has setZIndex, setClickable and isGeodesic; this stub lacks them.
     */
    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.objectChanged();
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
        map.objectChanged();
    }

    public boolean isClickable() {
        return clickable;
    }
}
