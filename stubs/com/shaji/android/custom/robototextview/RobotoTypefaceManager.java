// Stand-in for the maker's Roboto typeface manager (com.shaji): the Roboto variant with the given number, taken from
// the device's own Roboto families (two numbers per weight: upright, italic).
package com.shaji.android.custom.robototextview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class RobotoTypefaceManager {
    /** Family and boldness per weight: thin, light, regular, medium, bold, black, condensed light, condensed, condensed bold. */
    private static final String[] FAMILIES = {"sans-serif-thin", "sans-serif-light", "sans-serif", "sans-serif-medium",
            "sans-serif", "sans-serif-black", "sans-serif-condensed-light", "sans-serif-condensed", "sans-serif-condensed"};
    private static final boolean[] BOLD = {false, false, false, false, true, false, false, false, true};
    private static final SparseArray<Typeface> sTypefaces = new SparseArray<>();

    public static Typeface obtaintTypeface(Context context, int typefaceValue) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(typefaceValue);
            if (typeface == null) {
                int weight = typefaceValue / 2;
                if (typefaceValue < 0 || weight >= FAMILIES.length) weight = 2;
                int style = (BOLD[weight] ? Typeface.BOLD : Typeface.NORMAL) | (typefaceValue % 2 == 1 ? Typeface.ITALIC : 0);
                typeface = Typeface.create(FAMILIES[weight], style);
                sTypefaces.put(typefaceValue, typeface);
            }
            return typeface;
        }
    }
}
