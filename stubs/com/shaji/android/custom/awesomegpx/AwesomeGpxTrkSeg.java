// Replacement for the maker's GPX library (com.shaji): a track segment, a list of positions given latitude first.
package com.shaji.android.custom.awesomegpx;

import java.util.ArrayList;
import java.util.List;

public class AwesomeGpxTrkSeg {
    private final List<double[]> mCoordinates = new ArrayList<>();

    public AwesomeGpxTrkSeg addCoordinate(double latitude, double longitude) {
        return addCoordinate(latitude, longitude, Double.NaN);
    }

    public AwesomeGpxTrkSeg addCoordinate(double latitude, double longitude, double altitude) {
        mCoordinates.add(new double[]{latitude, longitude, altitude});
        return this;
    }

    void write(StringBuilder out) {
        out.append("<trkseg>\n");
        for (double[] c : mCoordinates) {
            out.append("<trkpt lat=\"").append(c[0]).append("\" lon=\"").append(c[1]).append("\">");
            if (!Double.isNaN(c[2])) out.append("<ele>").append(c[2]).append("</ele>");
            out.append("</trkpt>\n");
        }
        out.append("</trkseg>\n");
    }
}
