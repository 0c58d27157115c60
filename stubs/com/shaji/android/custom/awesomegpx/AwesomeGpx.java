// Replacement for the maker's GPX library (com.shaji): builds a GPX 1.1 file of tracks.
package com.shaji.android.custom.awesomegpx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AwesomeGpx {
    private final String mCreator;
    private String mName;
    private Date mTime;
    private final List<AwesomeGpxTrk> mTracks = new ArrayList<>();

    private AwesomeGpx(String creator) {
        mCreator = creator;
    }

    public static AwesomeGpx createGpx(String creator) {
        return new AwesomeGpx(creator);
    }

    /** Names the file's content; the metadata also records the time of this call. */
    public void setMetaData(String name) {
        mName = name;
        mTime = new Date();
    }

    public AwesomeGpxTrk createAndSetTrk() {
        AwesomeGpxTrk track = new AwesomeGpxTrk();
        mTracks.add(track);
        return track;
    }

    /** Writes the file (UTF-8); false if it could not be written. */
    public boolean build(File file) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"")
                .append(escape(mCreator == null ? "" : mCreator).replace("\"", "&quot;"))
                .append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        if (mName != null || mTime != null) {
            out.append("<metadata>\n");
            element(out, "name", mName);
            if (mTime != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                element(out, "time", format.format(mTime));
            }
            out.append("</metadata>\n");
        }
        for (AwesomeGpxTrk track : mTracks) {
            track.write(out);
        }
        out.append("</gpx>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(out.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void element(StringBuilder out, String name, String value) {
        if (value != null) out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }
}
