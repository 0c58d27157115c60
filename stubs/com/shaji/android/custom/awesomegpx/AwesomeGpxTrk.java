// Replacement for the maker's GPX library (com.shaji): a track with a name, a description, the app's shape number
// (kept as the track's type) and segments.
package com.shaji.android.custom.awesomegpx;

import java.util.ArrayList;
import java.util.List;

public class AwesomeGpxTrk {
    private String mName, mDescription;
    private int mShape = -1;
    private final List<AwesomeGpxTrkSeg> mSegments = new ArrayList<>();

    public AwesomeGpxTrk setName(String name) {
        mName = name;
        return this;
    }

    public AwesomeGpxTrk setDescription(String description) {
        mDescription = description;
        return this;
    }

    public AwesomeGpxTrk setShape(int shape) {
        mShape = shape;
        return this;
    }

    public AwesomeGpxTrkSeg createAndSetTrkSeg() {
        AwesomeGpxTrkSeg segment = new AwesomeGpxTrkSeg();
        mSegments.add(segment);
        return segment;
    }

    void write(StringBuilder out) {
        out.append("<trk>\n");
        AwesomeGpx.element(out, "name", mName);
        AwesomeGpx.element(out, "desc", mDescription);
        if (mShape != -1) AwesomeGpx.element(out, "type", String.valueOf(mShape));
        for (AwesomeGpxTrkSeg segment : mSegments) {
            segment.write(out);
        }
        out.append("</trk>\n");
    }
}
