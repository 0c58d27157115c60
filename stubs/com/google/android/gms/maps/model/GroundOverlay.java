// Stand-in for Google Play services maps: GroundOverlay, an image laid on the map until remove().
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float zIndex;
    private boolean visible;

    /** Made by GoogleMap.addGroundOverlay. */
    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        if (options.getImage() == null) throw new IllegalArgumentException("Options doesn't have an image.");
        if (options.getBounds() == null) throw new IllegalArgumentException("Options doesn't specify a position");
        this.map = map;
        image = options.getImage();
        bounds = options.getBounds();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public void remove() {
        map.removeObject(this);
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
        map.objectChanged();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        map.objectChanged();
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
