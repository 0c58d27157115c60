// Replacement for the maps utility library's KML style (modified copy used by the code): colour conversion only.
package com.google.maps.android.kml;

public class KmlStyle {
    /**
     * Swaps red and blue of an 8-digit hex colour: Android's AARRGGBB gives KML's AABBGGRR and back. A leading '#'
     * is dropped, a 6-digit colour is taken as opaque and a shorter one is padded with leading zeros.
     */
    public static String convertColor(String color) {
        String c = color.trim();
        if (c.startsWith("#")) c = c.substring(1);
        if (c.length() == 6) c = "ff" + c;
        while (c.length() < 8) c = "0" + c;
        return c.substring(0, 2) + c.substring(6, 8) + c.substring(4, 6) + c.substring(2, 4);
    }
}
