/*
 * Fetches an elevation profile along a path from the Google Maps Elevation web service and turns
 * each sampled result into a RawPoint of latitude, longitude and elevation. It returns null on
 * empty input or on any failure.
 */
package com.privotec.measuremap.utils;

import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privotec.measuremap.model.RawPoint;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElevationApi {
    private static final String KEY = "YOUR_ELEVATION_API_KEY";

    public static ArrayList<RawPoint> getElevationPath(List<LatLng> path){
        // Requests 250 samples when no count is given.
        return getElevationPath(path, 250);
    }

    public static ArrayList<RawPoint> getElevationPath(List<LatLng> path, int nPoints) {
        if(path!=null&&path.size()>0) {
            // Sends the path as an encoded polyline, URI-escaped so characters such as '?' or a
            // backslash survive the query string. The service spreads nPoints samples along it.
            String request = "https://maps.googleapis.com/maps/api/elevation/json?" +
                    "samples="+nPoints+"&path=enc:" + Uri.encode(PolyUtil.encode(path)) + "&key=" + KEY;

            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL(Utils.serverUrl(request));
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                try {
                    urlConnection.connect();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(in);
                    Iterator<JsonNode> itr = rootNode.path("results").elements();
                    ArrayList<RawPoint> elevationProfile = new ArrayList<RawPoint>();
                    while(itr.hasNext()) {
                        JsonNode point = itr.next();
                        JsonNode location = point.path("location");
                        // Jackson's path() never returns null, and a missing field reads as 0.0. A
                        // result lacking fields therefore becomes a point at 0,0 with elevation 0
                        // instead of an exception.
                        elevationProfile.add(new RawPoint(location.path("lat").asDouble(), location.path("lng").asDouble(), point.path("elevation").asDouble()));
                    }
                    return elevationProfile;
                }finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Network, URL and parse errors are printed and end in the null return below.
                e.printStackTrace();
            }
        }
        return null;
    }
}
