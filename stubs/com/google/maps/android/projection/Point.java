// Replacement for the maps utility library (modified copy used by the code): a point of a map projection.
package com.google.maps.android.projection;

public class Point extends com.google.maps.android.geometry.Point {
    public Point(double x, double y) {
        super(x, y);
    }
}
