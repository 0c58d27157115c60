// Stand-in for Google Play services maps: Polyline, a line the map holds until remove().
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a line's points and style from its options; setters store then call map.objectChanged. The
 * public class also has setZIndex, setClickable and isGeodesic, which this stub lacks.
 */
public final class Polyline {
    private final GoogleMap map;
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        geodesic = options.isGeodesic();
        clickable = options.isClickable();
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

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        map.objectChanged();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        map.objectChanged();
    }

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
