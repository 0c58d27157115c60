// Replacement for the maker's KML library (com.shaji): a placemark's line and fill style (colours as KML "aabbggrr").
package com.shaji.android.custom.kml;

public class KmlStyle {
    public static class LineStyle {
        private int mWidth = 1;
        private String mColor;

        public LineStyle withWidth(int width) {
            mWidth = width;
            return this;
        }

        public LineStyle withColor(String color) {
            mColor = color;
            return this;
        }
    }

    public static class PolyStyle {
        private String mColor;

        public PolyStyle withColor(String color) {
            mColor = color;
            return this;
        }
    }

    private LineStyle mLineStyle;
    private PolyStyle mPolyStyle;

    public LineStyle createAndSetLineStyle() {
        return mLineStyle = new LineStyle();
    }

    public PolyStyle createAndSetPolyStyle() {
        return mPolyStyle = new PolyStyle();
    }

    void write(StringBuilder out) {
        out.append("<Style>");
        if (mLineStyle != null) {
            out.append("<LineStyle>");
            Kml.element(out, "color", mLineStyle.mColor);
            Kml.element(out, "width", String.valueOf(mLineStyle.mWidth));
            out.append("</LineStyle>");
        }
        if (mPolyStyle != null) {
            out.append("<PolyStyle>");
            Kml.element(out, "color", mPolyStyle.mColor);
            out.append("</PolyStyle>");
        }
        out.append("</Style>\n");
    }
}
