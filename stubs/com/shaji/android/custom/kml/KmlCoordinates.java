// Replacement for the maker's KML library (com.shaji): a list of positions, given latitude first (KML writes
// "longitude,latitude[,altitude]").
package com.shaji.android.custom.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlCoordinates {
    private final List<double[]> mCoordinates = new ArrayList<>();

    public KmlCoordinates addCoordinate(double latitude, double longitude) {
        return addCoordinate(latitude, longitude, Double.NaN);
    }

    public KmlCoordinates addCoordinate(double latitude, double longitude, double altitude) {
        mCoordinates.add(new double[]{latitude, longitude, altitude});
        return this;
    }

    /** A ring repeats its first position at the end, as KML requires. */
    void write(StringBuilder out, boolean ring) {
        out.append("<coordinates>");
        for (double[] c : mCoordinates) {
            append(out, c);
        }
        if (ring && !mCoordinates.isEmpty()) {
            double[] first = mCoordinates.get(0), last = mCoordinates.get(mCoordinates.size() - 1);
            if (first[0] != last[0] || first[1] != last[1]) append(out, first);
        }
        out.append("</coordinates>");
    }

    private static void append(StringBuilder out, double[] c) {
        out.append(c[1]).append(',').append(c[0]);
        if (!Double.isNaN(c[2])) out.append(',').append(c[2]);
        out.append(' ');
    }
}
