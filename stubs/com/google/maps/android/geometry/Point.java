// Replacement for the maps utility library (modified copy used by the code): a point in a plane (x, y).
package com.google.maps.android.geometry;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
