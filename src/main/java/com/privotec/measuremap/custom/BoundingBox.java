/*
 * Immutable holder for a box's north and south latitudes and its east and west longitudes, in
 * degrees. The constructor takes them in the order north, east, south, west, and stores them as
 * given with no ordering checks.
 */
package com.privotec.measuremap.custom;

/**
 * A latitude/longitude box given by its four edges in degrees.
 */
public class BoundingBox {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    public BoundingBox(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }
}
