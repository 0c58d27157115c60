/*
 * Static helpers with no shared state: spherical geometry through SphericalUtil for circles,
 * polygons and rectangles; conversions between colours, units and text; and checks on the device,
 * network, installed apps and files. Each method stands alone and keeps nothing between calls.
 */
package com.privotec.measuremap.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: geometry of circles, polygons and rectangles, unit and colour conversions, and
 * device checks.
 */
public class Utils {

    /**
     * Vertices used to draw a circle outline, one every 5 degrees.
     */
    private static final int CIRCLE_POINTS = 72;

    public static ArrayList<LatLng> getCirclePoints(LatLng center, double radius) {
        ArrayList<LatLng> points = new ArrayList<>();
        for (int i = 0; i < CIRCLE_POINTS; i++) {
            // Offsets from the center along headings 0, 5, ..., 355 degrees at radius meters; the
            // first point is not repeated at the end.
            points.add(SphericalUtil.computeOffset(center, radius, i * 360.0 / CIRCLE_POINTS));
        }
        return points;
    }

    public static ArrayList<LatLng> getCirclePoints(double latitude, double longitude, double radius) {
        return getCirclePoints(new LatLng(latitude, longitude), radius);
    }

    public static double getCircleArea(double radius) {
        // Flat-plane formula, not measured on the sphere: radius 10 gives about 314.16.
        return Math.PI * radius * radius;
    }

    public static double getCirclePerimeter(double radius) {
        return 2 * Math.PI * radius;
    }

    /**
     * Area in square meters of the ring (closed implicitly) on the earth's surface.
     */
    public static double getPolygonArea(List<LatLng> points) {
        // Null or fewer than three points gives 0, since no area can be enclosed.
        return points == null || points.size() < 3 ? 0 : SphericalUtil.computeArea(points);
    }

    /**
     * Mean position of the points, or null when there are none.
     */
    public static LatLng getPolygonCenter(List<LatLng> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        // Plain average of the coordinates, not the area centroid: (0,0), (0,2), (2,2), (2,0)
        // gives (1,1).
        double lat = 0, lng = 0;
        for (LatLng p : points) {
            lat += p.latitude;
            lng += p.longitude;
        }
        return new LatLng(lat / points.size(), lng / points.size());
    }

    /**
     * The corner facing p2 in the rectangle p1, p2, p3: p1 moved as far and in the same direction
     * as from p2 to p3.
     */
    public static LatLng computeFourthRectanglePoint(LatLng p1, LatLng p2, LatLng p3) {
        // Takes the distance and heading from p2 to p3 and applies them at p1, on the sphere.
        return SphericalUtil.computeOffset(p1, SphericalUtil.computeDistanceBetween(p2, p3),
                SphericalUtil.computeHeading360(p2, p3));
    }

    public static boolean comparePoints(LatLng p1, LatLng p2) {
        // Exact double equality; a null on either side gives false, even when both are null.
        return p1 != null && p2 != null && p1.latitude == p2.latitude && p1.longitude == p2.longitude;
    }

    /**
     * "lat,lng" to a position; null when the text is not two numbers.
     */
    public static LatLng toLatLng(String latLng) {
        try {
            String[] parts = latLng.split(",");
            // A missing second part, a non-number or a null argument all land in the catch; parts
            // after the second are ignored, so "1.5, 2, 9" gives (1.5, 2).
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear mapping of value from [inMin, inMax] to [outMin, outMax].
     */
    public static double map(double value, double inMin, double inMax, double outMin, double outMax) {
        // Example: 5 in [0, 10] to [0, 100] gives 50. Values outside the input range extrapolate,
        // and inMin equal to inMax divides by zero, giving infinity or NaN.
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    public static int convertDipToPixels(Context context, float dip) {
        // Truncates, while convertPixelsFromDp rounds: at density 1.5, 10.5 dp gives 15 here and
        // 16 there.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int convertPixelsFromDp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * RRGGBB, without prefix.
     */
    public static String getHexFromColor(int color) {
        // The mask drops alpha: 0xFF336699 gives "336699".
        return String.format("%06X", 0xFFFFFF & color);
    }

    /**
     * AARRGGBB, without prefix.
     */
    public static String getHexFromColorWithAlpha(int color) {
        // %X prints a negative int as its unsigned bits, so an opaque colour comes out as eight
        // digits starting with FF.
        return String.format("%08X", color);
    }

    public static Spanned getColoredString(String text, String color) {
        SpannableString s = new SpannableString(text);
        // Color.parseColor throws IllegalArgumentException on text it cannot parse; the span
        // covers the whole text.
        s.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * The address of an outside server (web APIs, tiles): when the "measuremap.server" setting is
     * set, its base URL takes the place of the scheme and host.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("measuremap.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static String getAndroidDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasActiveInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean hasVoiceSearch(Context context) {
        // True when at least one installed activity handles the speech recognition intent.
        return !context.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    public static boolean hasRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Opens the store page of the package, on the web when no store app is installed.
     */
    public static void goToMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isMBTiles(String filename) {
        // Locale.ROOT keeps the lowercasing independent of the device language; only the name is
        // checked, not the content.
        return filename != null && filename.toLowerCase(Locale.ROOT).endsWith(".mbtiles");
    }

    public static void copyFile(InputStream in, File to) throws IOException {
        // FileOutputStream replaces any existing file, and the finally closes the input even when
        // the output cannot be opened.
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public static long getFolderSize(File dir) {
        long size = 0;
        // listFiles returns null for a plain file or an unreadable folder, which counts as 0;
        // subfolders are summed recursively.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    public static boolean hasFroyo() {
        // Each has* check compares the running SDK level with the named release and is true on
        // that release and every later one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
