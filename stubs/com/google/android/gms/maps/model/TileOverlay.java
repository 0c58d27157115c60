// Stand-in for Google Play services maps: TileOverlay. The stand-in map keeps the overlay and its provider
// but draws no tiles.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public void remove() {
        map.removeObject(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
