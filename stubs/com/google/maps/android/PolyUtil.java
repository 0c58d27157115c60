// Replacement for the maps utility library's PolyUtil (modified copy used by the code): encoded polylines (Google's
// published polyline format), ring closing and point-in-polygon on the sphere.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.*;

public class PolyUtil {
    public static String encode(List<LatLng> path) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (LatLng point : path) {
            long lat = round(point.latitude * 1e5), lng = round(point.longitude * 1e5);
            encodeValue(lat - lastLat, result);
            encodeValue(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encodeValue(long value, StringBuilder result) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }

    /**
     * The points' positions as an encoded polyline, percent-encoded for a URL query ("locations=enc:..."): the
     * polyline alphabet holds characters such as '|', '\\', '`' and '{' that a URL may not carry raw.
     */
    public static String encodeAwesome(ClusterItem... points) {
        List<LatLng> path = new ArrayList<>();
        for (ClusterItem point : points) {
            path.add(point.getPosition());
        }
        try {
            return URLEncoder.encode(encode(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The path with its first point repeated at the end, unless it already ends there; null stays null. */
    public static List<LatLng> closePolygon(List<LatLng> path) {
        if (path == null || path.isEmpty() || path.get(0).equals(path.get(path.size() - 1))) {
            return path;
        }
        List<LatLng> closed = new ArrayList<>(path);
        closed.add(path.get(0));
        return closed;
    }

    /**
     * Whether the point lies inside the polygon (closed or not). Counts the edges crossed by the meridian arc from
     * the point to the north pole; edges are great-circle arcs when geodesic, else rhumb lines.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        int size = polygon == null ? 0 : polygon.size();
        if (size == 0) return false;
        double lat = toRadians(point.latitude), lng = toRadians(point.longitude);
        LatLng prev = polygon.get(size - 1);
        double lat1 = toRadians(prev.latitude), lng1 = wrap(toRadians(prev.longitude) - lng);
        boolean inside = false;
        for (LatLng p : polygon) {
            double lat2 = toRadians(p.latitude), lng2 = wrap(toRadians(p.longitude) - lng);
            // The edge crosses the point's meridian (relative longitude 0), not the opposite one.
            if ((lng1 > 0) != (lng2 > 0) && abs(lng2 - lng1) < PI) {
                boolean north;
                if (geodesic) {
                    double tanLatAt = (tan(lat1) * sin(lng2) - tan(lat2) * sin(lng1)) / sin(lng2 - lng1);
                    north = tanLatAt > tan(lat);
                } else {
                    double y1 = mercator(lat1), y2 = mercator(lat2);
                    north = y1 + (y2 - y1) * (0 - lng1) / (lng2 - lng1) > mercator(lat);
                }
                if (north) inside = !inside;
            }
            lat1 = lat2;
            lng1 = lng2;
        }
        return inside;
    }

    private static double wrap(double lng) {
        return lng > PI ? lng - 2 * PI : (lng <= -PI ? lng + 2 * PI : lng);
    }

    private static double mercator(double lat) {
        return log(tan(PI / 4 + lat / 2));
    }
}
