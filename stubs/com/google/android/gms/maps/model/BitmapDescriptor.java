// Stand-in for Google Play services maps: BitmapDescriptor, an image for markers and ground overlays
// (a bitmap, or a resource that is decoded when the map first needs it).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image, decoded in the map's context on first use (used by the map, not part of the real API). */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null && resourceId != 0) bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        return bitmap;
    }
}
