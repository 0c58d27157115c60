// Replacement for the maker's KML library (com.shaji): builds a KML 2.2 file from a document of placemarks.
package com.shaji.android.custom.kml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Kml {
    private KmlDocument mDocument;

    public static Kml createKml() {
        return new Kml();
    }

    public KmlDocument createAndSetDocument() {
        return mDocument = new KmlDocument();
    }

    /** Writes the file (UTF-8); false if it could not be written. */
    public boolean build(File file) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        if (mDocument != null) mDocument.write(out);
        out.append("</kml>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(out.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void element(StringBuilder out, String name, String value) {
        if (value == null) return;
        out.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append(">\n");
    }
}
