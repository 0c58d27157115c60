// Replacement for the maps utility library's SphericalUtil (modified copy used by the code): great-circle geometry
// on a sphere whose radius is the datum's semi-major axis (WGS84 6378137 m unless setEarthRadiusMajor changes it),
// plus Web Mercator tile helpers (256 px tiles).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.geometry.Point;

import java.util.List;

import static java.lang.Math.*;

public class SphericalUtil {
    private static final int MAX_ZOOM = 21;
    private static volatile double sEarthRadius = 6378137.0;

    public static void setEarthRadiusMajor(double radius) {
        sEarthRadius = radius;
    }

    public static double getSemiMajorAxis() {
        return sEarthRadius;
    }

    /** Central angle in radians between two points (haversine). */
    private static double angleBetween(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = toRadians(lat1), phi2 = toRadians(lat2);
        double sinDLat = sin((phi2 - phi1) / 2), sinDLng = sin(toRadians(lng2 - lng1) / 2);
        double h = sinDLat * sinDLat + cos(phi1) * cos(phi2) * sinDLng * sinDLng;
        return 2 * asin(sqrt(min(1.0, h)));
    }

    public static double computeDistanceBetween(LatLng from, LatLng to) {
        return computeDistanceBetween(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static double computeDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        return angleBetween(lat1, lng1, lat2, lng2) * sEarthRadius;
    }

    public static double computeLength(List<LatLng> path) {
        double length = 0;
        for (int i = 1; path != null && i < path.size(); i++) {
            length += computeDistanceBetween(path.get(i - 1), path.get(i));
        }
        return length;
    }

    /** Initial heading of the great circle from one point to another, in degrees clockwise from north, [0, 360). */
    public static double computeHeading360(LatLng from, LatLng to) {
        double phi1 = toRadians(from.latitude), phi2 = toRadians(to.latitude);
        double dLng = toRadians(to.longitude - from.longitude);
        double heading = toDegrees(atan2(sin(dLng) * cos(phi2), cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLng)));
        heading = (heading + 360.0) % 360.0;
        return heading >= 360.0 ? 0.0 : heading;
    }

    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        return computeOffset(from.latitude, from.longitude, distance, heading);
    }

    /** The point reached by going the distance (metres) along the great circle with the heading (degrees). */
    public static LatLng computeOffset(double latitude, double longitude, double distance, double heading) {
        double d = distance / sEarthRadius, theta = toRadians(heading), phi = toRadians(latitude);
        double phi2 = asin(sin(phi) * cos(d) + cos(phi) * sin(d) * cos(theta));
        double lambda2 = toRadians(longitude) + atan2(sin(theta) * sin(d) * cos(phi), cos(d) - sin(phi) * sin(phi2));
        return new LatLng(toDegrees(phi2), toDegrees(lambda2));
    }

    /** Halfway point on the great circle between two points. */
    public static LatLng computeMidPoint(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = toRadians(lat1), phi2 = toRadians(lat2), dLng = toRadians(lng2 - lng1);
        double bx = cos(phi2) * cos(dLng), by = cos(phi2) * sin(dLng);
        double phi = atan2(sin(phi1) + sin(phi2), sqrt((cos(phi1) + bx) * (cos(phi1) + bx) + by * by));
        double lambda = toRadians(lng1) + atan2(by, cos(phi1) + bx);
        return new LatLng(toDegrees(phi), toDegrees(lambda));
    }

    /** Area in square metres enclosed by a closed or open path (the last point joins the first). */
    public static double computeArea(List<LatLng> path) {
        return abs(computeSignedArea(path));
    }

    /**
     * Sum over the edges of the signed spherical area between each edge and the pole,
     * tan(E/2) = tan(dLng/2) (tan(phi1/2) + tan(phi2/2)) / (1 + tan(phi1/2) tan(phi2/2)).
     */
    private static double computeSignedArea(List<LatLng> path) {
        int size = path == null ? 0 : path.size();
        if (size < 3) return 0;
        double total = 0;
        LatLng prev = path.get(size - 1);
        double t1 = tan(toRadians(prev.latitude) / 2), lng1 = toRadians(prev.longitude);
        for (LatLng point : path) {
            double t2 = tan(toRadians(point.latitude) / 2), lng2 = toRadians(point.longitude);
            double dLng = lng2 - lng1;
            dLng = dLng > PI ? dLng - 2 * PI : (dLng <= -PI ? dLng + 2 * PI : dLng);
            total += 2 * atan2(tan(dLng / 2) * (t1 + t2), 1 + t1 * t2);
            t1 = t2;
            lng1 = lng2;
        }
        return total * sEarthRadius * sEarthRadius;
    }

    /**
     * Third corner of a rectangle whose first side runs from p1 to p2: from p2 at right angles to that side, toward
     * p3, as far as p3 lies from the side's great circle.
     */
    public static LatLng compute3rdPointInRectangle(LatLng p1, LatLng p2, LatLng p3) {
        double d13 = angleBetween(p1.latitude, p1.longitude, p3.latitude, p3.longitude);
        double theta13 = toRadians(computeHeading360(p1, p3)), theta12 = toRadians(computeHeading360(p1, p2));
        double crossTrack = asin(sin(d13) * sin(theta13 - theta12)) * sEarthRadius;
        double headingAtP2 = computeHeading360(p2, p1) + 180.0;
        return computeOffset(p2, abs(crossTrack), headingAtP2 + (crossTrack >= 0 ? 90.0 : -90.0));
    }

    private static double mercatorY(double latitude) {
        double phi = toRadians(max(-85.05112878, min(85.05112878, latitude)));
        return log(tan(PI / 4 + phi / 2));
    }

    /** Largest zoom (at most 21) at which the bounds fit in a map of the given size in pixels (256 px tiles). */
    public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int mapWidthPx, int mapHeightPx) {
        double latFraction = (mercatorY(northeast.latitude) - mercatorY(southwest.latitude)) / (2 * PI);
        double lngDiff = northeast.longitude - southwest.longitude;
        double lngFraction = (lngDiff < 0 ? lngDiff + 360 : lngDiff) / 360.0;
        int latZoom = (int) floor(log(mapHeightPx / 256.0 / latFraction) / log(2));
        int lngZoom = (int) floor(log(mapWidthPx / 256.0 / lngFraction) / log(2));
        return max(0, min(min(latZoom, lngZoom), MAX_ZOOM));
    }

    /** Fractional tile coordinate (x east, y south from the north-west corner) of a point at a zoom. */
    public static Point toTileCoordinate(double latitude, double longitude, int zoom) {
        double tiles = pow(2, zoom);
        return new Point((longitude + 180.0) / 360.0 * tiles, (1 - mercatorY(latitude) / PI) / 2 * tiles);
    }

    public static LatLngBounds boundsOfTile(int x, int y, int zoom) {
        double tiles = pow(2, zoom);
        double west = x / tiles * 360.0 - 180.0, east = (x + 1) / tiles * 360.0 - 180.0;
        return new LatLngBounds(new LatLng(tileLatitude(y + 1, tiles), west), new LatLng(tileLatitude(y, tiles), east));
    }

    private static double tileLatitude(int y, double tiles) {
        return toDegrees(atan(sinh(PI * (1 - 2 * y / tiles))));
    }
}
