/*
 * Caches marker BitmapDescriptors in one static SparseArray so each drawable goes through
 * BitmapDescriptorFactory once while the class stays loaded. getBitmap takes the named keys 0 to
 * 11 and maps them to drawables. getBitmapFromResource takes a resource id directly and caches it
 * in the same array under that id.
 */
package com.privotec.measuremap.imageutils;

import android.util.SparseArray;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class BitmapHolder {
    /**
     * Shared by both getters, and no entries are ever removed. App resource ids are far larger
     * than 11, so they do not clash with the key constants.
     */
    private static SparseArray<BitmapDescriptor> bitmaps = new SparseArray<>();

    public static final int KEY_PIN_RED = 0;
    public static final int KEY_PIN_BLUE = 1;
    public static final int KEY_PIN_GRAY = 2;
    public static final int KEY_PIN_PURPLE = 3;
    public static final int KEY_PIN_GREEN = 4;

    public static final int KEY_LABEL_BLUE = 5;
    public static final int KEY_LABEL_WHITE = 6;
    public static final int KEY_LABEL_ORANGE = 7;
    public static final int KEY_LABEL_GREEN = 8;
    public static final int KEY_LABEL_PURPLE = 9;
    public static final int KEY_LABEL_RED = 10;

    public static final int KEY_CLUSTER = 11;

    /**
     * An unknown key maps to -1 and yields null, and nothing is cached. Example: KEY_CLUSTER (11)
     * loads ic_cluster_markers on the first call and returns the stored descriptor afterwards.
     */
    public static BitmapDescriptor getBitmap(int key) {
        BitmapDescriptor bd = bitmaps.get(key);
        int rId = getIdFromKey(key);

        if (bd == null && rId != -1) {
            bd = BitmapDescriptorFactory.fromResource(rId);

            if (bd != null) {
                bitmaps.put(key, bd);
            }
        }

        return bd;
    }

    /**
     * Unlike getBitmap, no key translation happens here. The -1 check only matters if a caller
     * passes -1.
     */
    public static BitmapDescriptor getBitmapFromResource(int rId) {
        BitmapDescriptor bd = bitmaps.get(rId);

        if (bd == null && rId != -1) {
            bd = BitmapDescriptorFactory.fromResource(rId);

            if (bd != null) {
                bitmaps.put(rId, bd);
            }
        }

        return bd;
    }

    private static int getIdFromKey(int key) {
        switch (key) {
            case KEY_PIN_RED:
                return R.drawable.ic_pin_red;
            case KEY_PIN_BLUE:
                return R.drawable.ic_pin_blue;
            case KEY_PIN_GRAY:
                return R.drawable.ic_pin_grey;
            case KEY_PIN_PURPLE:
                return R.drawable.ic_pin_purple;
            case KEY_PIN_GREEN:
                return R.drawable.ic_pin_green;

            case KEY_LABEL_BLUE:
                return R.drawable.bubble_blue;
            case KEY_LABEL_WHITE:
                return R.drawable.bubble_white;
            case KEY_LABEL_ORANGE:
                return R.drawable.bubble_orange;
            case KEY_LABEL_GREEN:
                return R.drawable.bubble_green;
            case KEY_LABEL_PURPLE:
                return R.drawable.bubble_purple;
            case KEY_LABEL_RED:
                return R.drawable.bubble_red;

            case KEY_CLUSTER:
                return R.drawable.ic_cluster_markers;
        }
        return -1;
    }
}
