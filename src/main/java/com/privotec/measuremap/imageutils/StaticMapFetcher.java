/*
 * Builds request URLs for Google's Static Maps, Street View image and Place Photo web services as
 * plain strings, without fetching anything. Every builder is static. Each one limits the requested
 * width to 640 pixels while keeping the aspect ratio, then appends size, map type and key
 * parameters. It then adds either a centered marker or one styled path per shape. Shape vertices
 * become encoded polylines through PolyUtil, and circles are first expanded into 360 outline
 * points with SphericalUtil. toMapType turns an integer map type code into the string the builders
 * take as mapType.
 */
package com.privotec.measuremap.imageutils;

import android.content.Context;

import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class StaticMapFetcher {
    private static final String TAG = StaticMapFetcher.class.getSimpleName();

    /**
     * Ends in "?" so each builder appends its first parameter directly and every later one with
     * "&".
     */
    public static final String BASE_URL = "https://maps.googleapis.com/maps/api/staticmap?";

    /**
     * Values for the maptype parameter; toMapType only ever returns the road, satellite, hybrid or
     * terrain string, never MAP_TYPE_MAP.
     */
    public static final String MAP_TYPE_MAP = "map";
    public static final String MAP_TYPE_ROAD = "roadmap";
    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_HYBRID = "hybrid";
    public static final String MAP_TYPE_TERRAIN = "terrain";

    /**
     * Unlike BASE_URL this has no trailing "?", so getStreetViewImageUrl adds it before the first
     * parameter.
     */
    public static final String STREET_VIEW_BASE_URL = "https://maps.googleapis.com/maps/api/streetview";

    /**
     * Codes 1 to 3 map to satellite, hybrid and terrain. Code 0 and any unknown code fall back to
     * the road map.
     */
    public static String toMapType(int mapType) {
        String mapTypeStr;
        switch (mapType) {
            // The default label sits first, but as in any Java switch it runs only when no case
            // label matches.
            default:
                mapTypeStr = MAP_TYPE_ROAD;
                break;
            case Constants.MapType.TYPE_SATELLITE:
                mapTypeStr = MAP_TYPE_SATELLITE;
                break;
            case Constants.MapType.TYPE_HYBRID:
                mapTypeStr = MAP_TYPE_HYBRID;
                break;
            case Constants.MapType.TYPE_TERRAIN:
                mapTypeStr = MAP_TYPE_TERRAIN;
                break;
        }
        return mapTypeStr;
    }

    /**
     * The Static Maps API lets you embed this Google Maps wrapper style image. For example:
     * <p/>
     * http://maps.googleapis.com/maps/api/staticmap?center=Brooklyn+Bridge,New+York,NY&zoom=13&scale=false&size=1000x500&maptype=roadmap
     *
     * @param zoom    2-21
     * @param mapType map, roadmap, satellite, hybrid, terrain
     */
    public static String getPointImageUrl(int width, int height, int zoom, String mapType, LatLng centerP) {
        // Uses a red marker labelled 'a', placed on the same point as the map center.
        return getPointImageUrl(width, height, zoom, "red", 'a', mapType, centerP);
    }

    /**
     * The Static Maps API lets you embed this Google Maps wrapper style image. For example:
     * <p/>
     * http://maps.googleapis.com/maps/api/staticmap?center=Brooklyn+Bridge,New+York,NY&zoom=13&scale=false&size=1000x500&maptype=roadmap&markers=color:green|label:G|37.429167,-122.1519
     *
     * @param zoom       2-21
     * @param mapType    map, roadmap, satellite, hybrid, terrain
     */
    public static String getPointImageUrl(int width, int height, int zoom, String labelColor, char labelChar, String mapType, LatLng centerP) {

        // Both sides shrink by the same ratio so the aspect ratio is kept, and the int casts
        // truncate. For example, 1280x800 gives a ratio of 0.5 and 640x400, while 1000x500 gives
        // 0.64 and 640x320. Only width is tested; height changes just in proportion.
        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        // The marker repeats the center coordinates, so it lands in the middle of the image.
        return BASE_URL +
                "center=" + centerP.latitude + "," + centerP.longitude +
                "&zoom=" + zoom +
                "&scale=1" +
                "&size=" + width + "x" + height +
                "&maptype=" + mapType +
                "&markers=color:" + labelColor + "|label:" + labelChar + "|" + centerP.latitude + "," + centerP.longitude +
                "&sensor=false" +
                "&key=YOUR_API_KEY";
    }

    public static String getPolygonImageUrl(int width, int height, String mapType, String strokeColor, int strokeWidth, String fillColor, ArrayList<LatLng> points) {

        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        // Style values come first and the vertices last, because the path value is one
        // "|"-separated list in which enc: carries the encoded polyline.
        String result = BASE_URL +
                "size=" + width + "x" + height +
                "&maptype=" + mapType +
                "&sensor=false" +
                "&key=YOUR_API_KEY" +
                "&path=color:" + strokeColor + "|weight:" + strokeWidth + "|fillcolor:" + fillColor;

        // With null points the path keeps its style but has no vertices.
        if (points != null) {
            result = result + "|enc:" + PolyUtil.encode(points);
        }
        return result;
    }

    /**
     * Both arguments are dereferenced, so neither may be null; colors are written as "0x" followed
     * by the text from Utils.getHexFromColor.
     */
    public static String getPolygonWithBufferImageUrl(int width, int height, String mapType, PolygonOptions polygon, PolygonOptions buffer) {
        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        // The buffer path is appended before the polygon path, and paths are drawn in the order
        // given, so the polygon is painted over its buffer.
        String result = BASE_URL +
                "size=" + width + "x" + height +
                "&maptype=" + mapType +
                "&sensor=false" +
                "&key=YOUR_API_KEY";

        //First: draw buffer
        result = result +
                "&path=color:0x" + Utils.getHexFromColor(buffer.getStrokeColor()) +
                "|weight:" + buffer.getStrokeWidth() +
                "|fillcolor:0x" + Utils.getHexFromColor(buffer.getFillColor()) + "|enc:" + PolyUtil.encode(buffer.getPoints());

        //Next: draw line
        result = result +
                "&path=color:0x" + Utils.getHexFromColor(polygon.getStrokeColor()) +
                "|weight:" + polygon.getStrokeWidth() +
                "|fillcolor:0x" + Utils.getHexFromColor(polygon.getFillColor()) + "|enc:" + PolyUtil.encode(polygon.getPoints());
        return result;
    }

    /**
     * Works like the PolygonOptions version, except that a null buffer is skipped and only the
     * polygon path is emitted; polygon itself must not be null.
     */
    public static String getPolygonWithBufferImageUrl(int width, int height, String mapType, AwesomePolygon polygon, AwesomePolygon buffer) {

        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        String result = BASE_URL +
                "size=" + width + "x" + height +
                "&maptype=" + mapType +
                "&sensor=false" +
                "&key=YOUR_API_KEY";

        //First: draw buffer
        if (buffer != null)
            result = result +
                    "&path=color:0x" + Utils.getHexFromColor(buffer.getStrokeColor()) +
                    "|weight:" + buffer.getStrokeWidth() +
                    "|fillcolor:0x" + Utils.getHexFromColor(buffer.getFillColor()) + "|enc:" + PolyUtil.encode(buffer.getPoints());

        //Next: draw line
        result = result +
                "&path=color:0x" + Utils.getHexFromColor(polygon.getStrokeColor()) +
                "|weight:" + polygon.getStrokeWidth() +
                "|fillcolor:0x" + Utils.getHexFromColor(polygon.getFillColor()) +
                "|enc:" + PolyUtil.encode(polygon.getPoints());
        return result;
    }

    /**
     * Only circles, polygons and rectangles get vertices; any other shape, or a circle without a
     * center, leaves the path styled but empty.
     */
    public static String getPolygonImageUrl(int width, int height, String mapType, AwesomePolygon polygon) {

        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        String result = BASE_URL +
                "size=" + width + "x" + height +
                "&maptype=" + mapType +
                "&sensor=false" +
                "&key=YOUR_API_KEY" +
                "&path=color:0x" + Utils.getHexFromColor(polygon.getStrokeColor()) +
                "|weight:" + polygon.getStrokeWidth() +
                "|fillcolor:0x" + Utils.getHexFromColor(polygon.getFillColor());

        ArrayList<LatLng> points;
        switch (polygon.getShape()) {
            case AwesomePolygon.SHAPE_CIRCLE:
                // Circle: approximate the outline with one point per degree
                LatLng center = polygon.getCircleCenter();
                if (center != null) {
                    points = new ArrayList<>();
                    // computeOffset takes the distance in meters and the heading in degrees
                    // clockwise from north, so the radius is read as meters and i runs from 0 to
                    // 359, giving 360 outline points.
                    double distance = polygon.getRadius();
                    for (int i = 0; i < 360; i++) {
                        points.add(SphericalUtil.computeOffset(center, distance, i));
                    }
                    result = result + "|enc:" + PolyUtil.encode(points);
                }
                break;
            case AwesomePolygon.SHAPE_POLYGON:
            case AwesomePolygon.SHAPE_RECTANGLE:
                // Polygons and rectangles both use their stored vertex list as is.
                result = result + "|enc:" + PolyUtil.encode(polygon.getPoints());
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Each polygon in the list adds its own path in list order, so later shapes are drawn over
     * earlier ones; a null or empty list yields only the base parameters.
     */
    public static String getMultiPolygonImageUrl(int width, int height, String mapType, ArrayList<AwesomePolygon> polygons) {

        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        String result = BASE_URL +
                "size=" + width + "x" + height +
                "&maptype=" + mapType +
                "&sensor=false" +
                "&key=YOUR_API_KEY";

        if (polygons != null) {

            // Reassigned for each circle, so points never carry over from one shape to the next.
            ArrayList<LatLng> circlePoints;

            for (AwesomePolygon polygon : polygons) {

                // The style is appended before the shape check, so a shape without vertices still
                // adds a path that holds only style.
                result = result +
                        "&path=color:0x" + Utils.getHexFromColor(polygon.getStrokeColor()) +
                        "|weight:" + polygon.getStrokeWidth() +
                        "|fillcolor:0x" + Utils.getHexFromColor(polygon.getFillColor());

                switch (polygon.getShape()) {
                    case AwesomePolygon.SHAPE_POLYGON:
                    case AwesomePolygon.SHAPE_RECTANGLE:
                        result = result + "|enc:" + PolyUtil.encode(polygon.getPoints());
                        break;
                    case AwesomePolygon.SHAPE_CIRCLE:
                        // Circle: approximate the outline with one point per degree
                        LatLng center = polygon.getCircleCenter();
                        if (center != null) {
                            circlePoints = new ArrayList<>();
                            double distance = polygon.getRadius();
                            for (int i = 0; i < 360; i++) {
                                circlePoints.add(SphericalUtil.computeOffset(center, distance, i));
                            }
                            result = result + "|enc:" + PolyUtil.encode(circlePoints);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Looks level (pitch 0) with a 120-degree field of view; centerP must not be null.
     */
    public static String getStreetViewImageUrl(int width_photo, int height_photo, int heading, LatLng centerP) {
        int pitch = 0;
        int fov = 120;
        return getStreetViewImageUrl(width_photo, height_photo, pitch, heading, fov, centerP.latitude, centerP.longitude);
    }

    public static String getStreetViewImageUrl(int width, int height, int pitch, int heading, int fov, double latitude, double longitude) {
        if (width > 640) { // Google Static Maps size limit
            double ratio = 640.0 / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        // Heading, pitch and fov are passed into the URL without any range check.
        return STREET_VIEW_BASE_URL +
                "?size=" + width + "x" + height +
                "&location=" + latitude + "," + longitude +
                "&fov=" + fov + // Specifies the horizontal field of view (FOV) of the image. The FOV is expressed in degrees and default value is 90.
                "&heading=" + heading + // The compass heading of the camera is expressed in degrees (between 0 and 360)
                "&pitch=" + pitch +     // Specifies the up or down angle of the camera relative to the Street View vehicle. This is often, but not always, flat horizontal. Positive values angle the camera up (with 90 degrees indicating straight up); negative values angle the camera down (with -90 indicating straight down)
                "&sensor=false" +
                "&key=YOUR_API_KEY";
    }

    /**
     * Unlike the other builders there is no width limit here: maxWidth and photoReference go into
     * the URL exactly as given.
     */
    public static String getPhotoUrl(String photoReference, int maxWidth) {
        return "https://maps.googleapis.com/maps/api/place/photo?maxwidth=" + maxWidth +
                "&photoreference=" + photoReference +
                "&key=YOUR_API_KEY";
    }

    private Context mContext;

    /**
     * Every URL builder is static, so no instance is needed to call them; the instance only keeps
     * the given context.
     */
    public StaticMapFetcher(Context context) {
        mContext = context;
    }

}
