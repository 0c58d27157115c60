// Stand-in for Google Play services maps: Projection, Web Mercator (256 dp tiles) on the map view's size,
// turned by the camera bearing around the centre of the padded view. Tilt is not drawn.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize, targetX, targetY, cos, sin;
    private final int left, top, right, bottom;
    private final float centerX, centerY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        worldSize = worldSize(camera.zoom, density);
        targetX = x(camera.target.longitude) * worldSize;
        targetY = y(camera.target.latitude) * worldSize;
        double bearing = Math.toRadians(camera.bearing);
        cos = Math.cos(bearing);
        sin = Math.sin(bearing);
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
        centerX = (left + right) / 2f;
        centerY = (top + bottom) / 2f;
    }

    /** Width of the whole world in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Mercator x in [0, 1) from west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y in [0, 1] from north to south. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * worldSize - targetX;
        dx -= Math.floor(dx / worldSize + 0.5) * worldSize; // the nearest copy of the world
        double dy = y(location.latitude) * worldSize - targetY;
        return new Point((int) Math.round(centerX + dx * cos + dy * sin),
                (int) Math.round(centerY - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double screenX, double screenY) {
        double sx = screenX - centerX, sy = screenY - centerY;
        double wx = targetX + sx * cos - sy * sin;
        double wy = Math.max(0, Math.min(worldSize, targetY + sx * sin + sy * cos));
        return new LatLng(latitude(wy / worldSize), longitude(wx / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(left, bottom), nearRight = fromScreen(right, bottom);
        LatLng farLeft = fromScreen(left, top), farRight = fromScreen(right, top);
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight)
                .include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
