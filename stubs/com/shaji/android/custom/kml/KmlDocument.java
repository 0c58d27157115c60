// Replacement for the maker's KML library (com.shaji): the document, a name, a description and placemarks.
package com.shaji.android.custom.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlDocument {
    private String mName, mDescription;
    private final List<KmlPlacemark> mPlacemarks = new ArrayList<>();

    public KmlDocument withName(String name) {
        mName = name;
        return this;
    }

    public KmlDocument withDescription(String description) {
        mDescription = description;
        return this;
    }

    public KmlPlacemark createAndAddPlacemark() {
        KmlPlacemark placemark = new KmlPlacemark();
        mPlacemarks.add(placemark);
        return placemark;
    }

    void write(StringBuilder out) {
        out.append("<Document>\n");
        Kml.element(out, "name", mName);
        Kml.element(out, "description", mDescription);
        for (KmlPlacemark placemark : mPlacemarks) {
            placemark.write(out);
        }
        out.append("</Document>\n");
    }
}
