/*
 * Fetches ground elevations for one or more points from the Google Maps Elevation web service and
 * writes each one into the matching point's altitude field. The async variants each start a new
 * thread that runs getAltitude. getAltitude builds one request URL from all the points, reads the
 * JSON "results" array in order, and assigns the i-th elevation to the i-th point. The optional
 * callback runs on that worker thread after the request ends. Its success flag is false if any
 * exception occurred, and points may by then be partly updated.
 */
package com.privotec.measuremap.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.google.maps.android.PolyUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public class AltitudeGetter {

    private static final String TAG = "AltitudeGetter";

    private static final String KEY = "YOUR_API_KEY";

    /**
     * Has no callback, so the altitude is written into aPoint without any notification.
     */
    public static void getAltitudeAsync(BasePoint aPoint) {
        getAltitudeAsync(aPoint, null);
    }

    public static void getAltitudeAsync(final BasePoint aPoint, final OnElevationFetched onElevationFetched) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                getAltitude(onElevationFetched, aPoint);
            }
        })).start();
    }

    public static void updateElevationAsync(final AwesomePolygon poly) {
        updateElevationAsync(poly, null);
    }

    /**
     * A null or empty polygon returns at once without calling the callback.
     */
    public static void updateElevationAsync(final AwesomePolygon poly, final OnElevationFetched onElevationFetched) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if(poly == null || poly.points == null || poly.points.size() <= 0) {
                    return;
                }

                // toArray copies the polygon's own point references, so the polygon's points are
                // updated in place.
                BasePoint[] basePointArray = new BasePoint[poly.points.size()];
                getAltitude(onElevationFetched, poly.points.toArray(basePointArray));
            }
        })).start();
    }

    /**
     * Blocks the calling thread until the HTTP response has been read or has failed.
     */
    public static void getAltitude(OnElevationFetched onElevationFetched, BasePoint... aPoints){
        boolean success = false;

        String s = "https://maps.googleapis.com/maps/api/elevation/json?locations=enc:" + PolyUtil.encodeAwesome(aPoints) + "&key=" + KEY + "&sensor=false";
        // the API key is kept out of the log
        String loggedUrl = s.replace(KEY, "***");

        Logger.i(TAG, "getAltitude - " + loggedUrl);

        try {
            URL url = new URL(Utils.serverUrl(s));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");

            try {
                urlConnection.connect();
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode jsonNode = objectMapper.readTree(inputStream);
                // path gives a missing node rather than null when "results" is absent, so the loop
                // below does nothing and success still becomes true with no altitude changed.
                jsonNode = jsonNode.path("results");
                Iterator<JsonNode> jsonElements = jsonNode.elements();
                int i = 0;

                while(jsonElements.hasNext()) {
                    jsonNode = jsonElements.next();
                    // A result without an "elevation" field yields 0.0 rather than failing.
                    double elevation = jsonNode.path("elevation").asDouble();
                    aPoints[i++].altitude = elevation;
                }
                success = true;
            } finally {
                // Runs whether the response was read or an exception was thrown.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            // Only the masked URL is logged on failure.
            Logger.e(TAG, loggedUrl);
            e.printStackTrace();
        }

        // The callback gets the same array that was passed in, now holding the updated altitudes.
        if (onElevationFetched != null){
            onElevationFetched.onElevationFetched(success, aPoints);
        }
    }

    public interface OnElevationFetched{
        void onElevationFetched(boolean success, BasePoint ... aPoints);
    }
}
