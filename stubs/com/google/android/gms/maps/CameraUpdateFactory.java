// Stand-in for Google Play services maps: CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only four kinds of update can be made here; the real factory's zoomIn, zoomOut, zoomTo, zoomBy
 * and scrollBy are absent.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
            }
        };
    }

    /** Fits the bounds, less the padding, in the map view (less the map padding); the map must have been laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                int[] p = map.padding();
                int width = map.width() - p[0] - p[2], height = map.height() - p[1] - p[3];
                if (map.width() == 0 || map.height() == 0)
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view. "
                            + "Either wait until layout has occurred or use newLatLngBounds(LatLngBounds, int, int, int) "
                            + "which allows you to specify the map's dimensions.");
                return fit(bounds, width, height, padding, map.density());
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(GoogleMap map) {
                return fit(bounds, width, height, padding, map.density());
            }
        };
    }

    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double tile = Projection.worldSize(0f, density);
        double scale = Math.min(Math.max(1, width - 2 * padding) / ((east - west) * tile),
                Math.max(1, height - 2 * padding) / ((south - north) * tile));
        // Zoom is capped at the stub's fixed maximum of 21, while the real map's highest zoom
        // depends on map type and place.
        float zoom = (float) Math.min(GoogleMap.MAX_ZOOM, Math.log(scale) / Math.log(2));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(center, zoom, 0f, 0f);
    }
}
