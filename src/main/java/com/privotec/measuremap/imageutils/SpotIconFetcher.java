/*
 * Maps icon ids to drawables and builds map marker images. A plain icon comes from BitmapHolder,
 * while an icon with a character gets a new bitmap with that character drawn in white at its
 * centre.
 */
package com.privotec.measuremap.imageutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * The spot icons: an icon id is a position in ICONS (unknown ids give the default spot icon). A
 * custom character other than '0' is drawn over the icon.
 */
public class SpotIconFetcher {
    private static final int[] ICONS = {R.drawable.ic_spot_light, R.drawable.ic_pin_red, R.drawable.ic_pin_blue,
            R.drawable.ic_pin_green, R.drawable.ic_pin_purple, R.drawable.ic_pin_grey, R.drawable.ic_location_on_blue};

    public static int getIconCount() {
        return ICONS.length;
    }

    public static int getResourceById(int iconId) {
        // Out-of-range ids, negative ones included, fall back to the first icon: id 9 gives
        // ICONS[0].
        return iconId >= 0 && iconId < ICONS.length ? ICONS[iconId] : ICONS[0];
    }

    public static BitmapDescriptor getBitmap(int iconId, char customChar) {
        int resource = getResourceById(iconId);
        if (customChar == '0') {
            return BitmapHolder.getBitmapFromResource(resource);
        }
        Bitmap icon = BitmapFactory.decodeResource(App.getInstance().getResources(), resource)
                .copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // The text is half the icon's height; drawText's y is the baseline, so the character's
        // baseline sits at mid-height.
        paint.setTextSize(icon.getHeight() / 2f);
        new Canvas(icon).drawText(String.valueOf(customChar), icon.getWidth() / 2f, icon.getHeight() / 2f, paint);
        return BitmapDescriptorFactory.fromBitmap(icon);
    }
}
