// Replacement for the maps utility library (modified copy used by the code): spherical Mercator projection onto a
// square world of the given width, x growing east from the 180th meridian and y growing south from the north edge.
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;

public class SphericalMercatorProjection {
    private final double mWorldWidth;

    public SphericalMercatorProjection(double worldWidth) {
        mWorldWidth = worldWidth;
    }

    public Point toPoint(LatLng latLng) {
        double x = (latLng.longitude + 180.0) / 360.0;
        double sinLat = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        return new Point(x * mWorldWidth, y * mWorldWidth);
    }

    public LatLng toLatLng(com.google.maps.android.geometry.Point point) {
        double lng = point.x / mWorldWidth * 360.0 - 180.0;
        double mercatorY = (0.5 - point.y / mWorldWidth) * 2 * Math.PI;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }
}
