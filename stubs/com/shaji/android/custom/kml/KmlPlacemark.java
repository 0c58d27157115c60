// Replacement for the maker's KML library (com.shaji): a placemark with a name, a description, the app's shape number
// (kept as ExtendedData "shape"), a style and a polygon (outer ring) or a point.
package com.shaji.android.custom.kml;

public class KmlPlacemark {
    public static class Polygon {
        private String mAltitudeMode;
        private Boundary mOuterBoundaryIs;

        public Polygon withAltitudeMode(String altitudeMode) {
            mAltitudeMode = altitudeMode;
            return this;
        }

        public Boundary createAndSetOuterBoundaryIs() {
            return mOuterBoundaryIs = new Boundary();
        }
    }

    public static class Boundary {
        private LinearRing mLinearRing;

        public LinearRing createAndSetLinearRing() {
            return mLinearRing = new LinearRing();
        }
    }

    public static class LinearRing {
        private KmlCoordinates mCoordinates;

        public KmlCoordinates createAndSetCoordinates() {
            return mCoordinates = new KmlCoordinates();
        }
    }

    public static class Point {
        private KmlCoordinates mCoordinates;

        public KmlCoordinates createAndSetCoordinates() {
            return mCoordinates = new KmlCoordinates();
        }
    }

    private String mName, mDescription;
    private int mShape = -1;
    private KmlStyle mStyle;
    private Polygon mPolygon;
    private Point mPoint;

    public KmlPlacemark withName(String name) {
        mName = name;
        return this;
    }

    public KmlPlacemark withDescription(String description) {
        mDescription = description;
        return this;
    }

    public KmlPlacemark withShape(int shape) {
        mShape = shape;
        return this;
    }

    public KmlStyle createAndAddStyle() {
        return mStyle = new KmlStyle();
    }

    public Polygon createAndSetPolygon() {
        return mPolygon = new Polygon();
    }

    public Point createAndSetPoint() {
        return mPoint = new Point();
    }

    void write(StringBuilder out) {
        out.append("<Placemark>\n");
        Kml.element(out, "name", mName);
        Kml.element(out, "description", mDescription);
        if (mStyle != null) mStyle.write(out);
        if (mShape != -1) {
            out.append("<ExtendedData><Data name=\"shape\"><value>").append(mShape).append("</value></Data></ExtendedData>\n");
        }
        if (mPolygon != null) {
            out.append("<Polygon>");
            Kml.element(out, "altitudeMode", mPolygon.mAltitudeMode);
            Boundary boundary = mPolygon.mOuterBoundaryIs;
            if (boundary != null && boundary.mLinearRing != null && boundary.mLinearRing.mCoordinates != null) {
                out.append("<outerBoundaryIs><LinearRing>");
                boundary.mLinearRing.mCoordinates.write(out, true);
                out.append("</LinearRing></outerBoundaryIs>");
            }
            out.append("</Polygon>\n");
        }
        if (mPoint != null && mPoint.mCoordinates != null) {
            out.append("<Point>");
            mPoint.mCoordinates.write(out, false);
            out.append("</Point>\n");
        }
        out.append("</Placemark>\n");
    }
}
