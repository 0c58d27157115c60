/*
 * Moves sessions between files and the app's geometry model. saveXml walks polygons, their points
 * and spots, and writes each one's ContentValues as attributes. loadFile picks a reader by file
 * extension and, under app.mLocker, parses the document with the platform DOM parser. The MMP
 * reader turns attributes back into cursor rows for DatabaseManager, while the KML and GPX readers
 * build polygons and spots directly. Each geometry built is added both to the result and to
 * app.mGeometries, and loadFile takes them all out of mGeometries again before it returns, whether
 * reading succeeded or not.
 */
package com.privotec.measuremap.xml;

import android.app.Activity;
import android.content.ContentValues;
import android.database.MatrixCursor;

import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.AwesomeFileFilter;
import com.privotec.measuremap.utils.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Saved sessions (.mmp): an XML document whose root "mmp" holds one "polygon" element per polygon
 * with its "point" elements, and one "spot" element per spot. Each element carries the columns of
 * its database row as attributes, so a file loads back exactly as the rows would. Loading also
 * reads the polygons, tracks and places of KML, KMZ and GPX files.
 */
public class AwesomeXmlManager {
    private static final String TAG = "AwesomeXmlManager";
    /**
     * These tag names are shared by saveXml and readMmp, so a saved file loads back with the same
     * structure.
     */
    private static final String ROOT = "mmp";
    private static final String POLYGON = "polygon";
    private static final String POINT = "point";
    private static final String SPOT = "spot";

    public static boolean saveXml(AwesomeLocalFile file, ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) {
        try {
            // A failure to open or write the file arrives as an IOException, which is logged and
            // reported as false.
            return saveXml(new FileOutputStream(file.getFile()), polygons, spots);
        } catch (IOException e) {
            Logger.e(TAG, "saveXml - " + e);
            return false;
        }
    }

    /**
     * Writes the session to the stream and closes it. Polygons without points are left out.
     */
    public static boolean saveXml(OutputStream out, ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) throws IOException {
        try (Writer w = new OutputStreamWriter(out, "UTF-8")) {
            // The version attribute is written but not checked when loading.
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + ROOT + " version=\"1\">\n");
            if (polygons != null) {
                for (AwesomePolygon p : polygons) {
                    if (p.getPointsCount() > 0) {
                        // Polygons open with a tag that is not self-closing so their points nest
                        // inside; the closing tag is written by hand after the points.
                        writeElement(w, "  ", POLYGON, p.toContentValues(null), false);
                        for (AwesomePoint ap : p.points) {
                            writeElement(w, "    ", POINT, ap.toContentValues(null), true);
                        }
                        w.write("  </" + POLYGON + ">\n");
                    }
                }
            }
            // Spots come after all polygons, outside any polygon element.
            if (spots != null) {
                for (Spot s : spots) {
                    writeElement(w, "  ", SPOT, s.toContentValues(null), true);
                }
            }
            w.write("</" + ROOT + ">\n");
        }
        return true;
    }

    /**
     * Dropbox needs a linked session, and the app never holds one (getDropboxApi() stays null), so
     * there is nowhere to save: null.
     */
    public static AwesomeFile saveXmlToDropbox(App app, String path, ArrayList<AwesomePolygon> polygons, ArrayList<Spot> spots) {
        if (app.getDropboxApi() == null) {
            Logger.w(TAG, "saveXmlToDropbox - no Dropbox session, " + path + " not saved");
        }
        return null;
    }

    /**
     * Null values are left out, so on load the attribute is missing and the row cell stays null.
     * Booleans become 1 or 0 so that INTEGER columns parse them back with Long.parseLong.
     */
    private static void writeElement(Writer w, String indent, String tag, ContentValues values, boolean close) throws IOException {
        w.write(indent + "<" + tag);
        for (String key : values.keySet()) {
            Object v = values.get(key);
            if (v != null) {
                w.write(" " + key + "=\"" + escape(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v)) + "\"");
            }
        }
        w.write(close ? "/>\n" : ">\n");
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // These become numeric references because an XML parser turns literal newlines and
                // tabs in attribute values into spaces; a newline is written as "&#10;".
                case '\n': case '\r': case '\t': sb.append("&#").append((int) c).append(';'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The geometries of an MMP, KML, KMZ or GPX file, at most maxPolygons polygons of at most
     * maxPoints points (-1 for no limit). Ids are new, so loaded geometries never clash with the
     * session's. With create, they are put on the map and stored as the session. Null when the
     * file cannot be read.
     */
    public static ArrayList<AwesomeGeometry> loadFile(App app, Activity activity, AwesomeFile file, int maxPolygons,
                                                      int maxPoints, boolean create) {
        ArrayList<AwesomeGeometry> result = new ArrayList<>();
        boolean read = false;
        String ext = AwesomeFileFilter.getFileExtension(file.getName());
        // A name with no extension is read as MMP.
        ext = ext != null ? ext.toLowerCase(Locale.ROOT) : "mmp";
        // The lock is held for the whole read, including the removal in finally, so the temporary
        // additions to mGeometries all happen under it.
        synchronized (app.mLocker) {
            try (InputStream in = file.getInputStream()) {
                // For KMZ the parser reads the zip stream positioned at the KML entry.
                InputStream source = ext.equals("kmz") ? kmlOfKmz(in) : in;
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
                // Loaded polygons stay in the session list while the others load, as holes and
                // buffers are matched against it; the caller adds them for good.
                if (ext.equals("kml") || ext.equals("kmz")) {
                    readKml(app, root, result, maxPolygons, maxPoints, create);
                } else if (ext.equals("gpx")) {
                    readGpx(app, root, result, maxPolygons, maxPoints, create);
                } else {
                    readMmp(app, root, result, maxPolygons, maxPoints, create);
                }
                // Set only after a reader finishes; any exception, including a parse or number
                // error, leaves it false and the method returns null.
                read = true;
            } catch (Exception e) {
                Logger.e(TAG, "loadFile - " + file.getName() + ": " + e);
            } finally {
                // Runs even after a failure, so a partly read file leaves no geometries behind in
                // the session list.
                app.mGeometries.removeAll(result);
            }
        }
        return read ? result : null;
    }

    private static InputStream kmlOfKmz(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        // The first entry whose name ends in .kml is used; the returned ZipInputStream then yields
        // only that entry's bytes.
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (e.getName().toLowerCase(Locale.ROOT).endsWith(".kml")) {
                return zip;
            }
        }
        throw new IOException("no KML document in the KMZ file");
    }

    private static void readMmp(App app, Element root, ArrayList<AwesomeGeometry> result, int maxPolygons,
                                int maxPoints, boolean create) {
        // All ids are remapped first, including polygons past maxPolygons, so every parent_id can
        // be translated. Duplicate polygon_id values map to one new id.
        Map<String, String> newIds = new HashMap<>();
        List<Element> polygons = children(root, POLYGON);
        for (Element p : polygons) {
            newIds.put(p.getAttribute("polygon_id"), "" + app.newGeoId());
        }
        int count = 0;
        for (Element p : polygons) {
            // With maxPolygons 2, the third polygon breaks the loop; 0 loads none; a negative
            // limit skips the check and never touches count.
            if (maxPolygons >= 0 && count++ >= maxPolygons) {
                break;
            }
            String polygonId = newIds.get(p.getAttribute("polygon_id"));
            p.setAttribute("polygon_id", polygonId);
            // A parent not in the file becomes -1. Example: polygons 4 and 7, where 7's parent is
            // 4, renumbered 101 and 102, give 102 the parent 101.
            String parentId = newIds.get(p.getAttribute("parent_id"));
            p.setAttribute("parent_id", parentId != null ? parentId : "-1");
            MatrixCursor points = new MatrixCursor(names(DatabaseManager.POINT_COLUMNS));
            // Each point takes the new polygon id and a fresh id of its own before its attributes
            // become a cursor row.
            for (Element ap : children(p, POINT)) {
                ap.setAttribute("polygon_id", polygonId);
                ap.setAttribute("point_id", "" + app.newGeoId());
                points.addRow(row(ap, DatabaseManager.POINT_COLUMNS));
            }
            MatrixCursor row = rowCursor(p, DatabaseManager.POLYGON_COLUMNS);
            add(app, result, DatabaseManager.buildPolygon(app, row, points, maxPoints, create, create));
            // Both cursors are closed once the polygon has been built from them.
            row.close();
            points.close();
        }
        for (Element s : children(root, SPOT)) {
            // Spots get fresh ids too, and maxPolygons does not limit them.
            s.setAttribute("spot_id", "" + app.newGeoId());
            MatrixCursor row = rowCursor(s, DatabaseManager.SPOT_COLUMNS);
            add(app, result, created(DatabaseManager.getSpotFromCursor(app, row), create));
            row.close();
        }
    }

    /**
     * Placemarks: a polygon's outer boundary or a line becomes a locked polygon, a point a spot.
     */
    private static void readKml(App app, Element root, ArrayList<AwesomeGeometry> result, int maxPolygons,
                                int maxPoints, boolean create) {
        // getElementsByTagName matches at any depth, so placemarks inside folders are read too.
        NodeList placemarks = root.getElementsByTagName("Placemark");
        int count = 0;
        for (int i = 0; i < placemarks.getLength(); i++) {
            Element pm = (Element) placemarks.item(i);
            String name = childText(pm, "name"), description = childText(pm, "description");
            // first searches all descendants, so only the first outer boundary in a placemark is
            // used and inner boundaries are ignored.
            Element geometry = first(pm, "outerBoundaryIs");
            if (geometry == null) {
                geometry = first(pm, "LineString");
            }
            // Once the limit is reached the count check fails, and since geometry is not null the
            // else branch skips the placemark instead of turning it into a spot.
            if (geometry != null && (maxPolygons < 0 || count++ < maxPolygons)) {
                add(app, result, polygon(name, description, kmlCoordinates(geometry), maxPoints, create));
            } else if (geometry == null && (geometry = first(pm, "Point")) != null) {
                List<double[]> c = kmlCoordinates(geometry);
                // A point with no usable coordinates is skipped; only its first tuple is used.
                if (!c.isEmpty()) {
                    add(app, result, spot(app, name, description, c.get(0), create));
                }
            }
        }
    }

    private static List<double[]> kmlCoordinates(Element geometry) {
        List<double[]> coordinates = new ArrayList<>();
        Element c = first(geometry, "coordinates");
        if (c != null) {
            // KML tuples are lon,lat[,alt] separated by whitespace and are stored as lat, lng and
            // altitude or NaN. Empty text splits into one empty tuple, which the length check
            // drops; a non-number throws and fails the whole load.
            for (String tuple : c.getTextContent().trim().split("\\s+")) {
                String[] v = tuple.split(",");
                if (v.length >= 2) {
                    coordinates.add(new double[]{Double.parseDouble(v[1]), Double.parseDouble(v[0]),
                            v.length > 2 ? Double.parseDouble(v[2]) : Double.NaN});
                }
            }
        }
        return coordinates;
    }

    /**
     * Tracks and routes become locked polygons, waypoints spots.
     */
    private static void readGpx(App app, Element root, ArrayList<AwesomeGeometry> result, int maxPolygons,
                                int maxPoints, boolean create) {
        int count = 0;
        // Tracks come before routes and count is shared, so maxPolygons 3 with two tracks and two
        // routes loads both tracks and the first route.
        for (String[] kind : new String[][]{{"trk", "trkpt"}, {"rte", "rtept"}}) {
            NodeList lines = root.getElementsByTagName(kind[0]);
            for (int i = 0; i < lines.getLength() && (maxPolygons < 0 || count < maxPolygons); i++, count++) {
                Element line = (Element) lines.item(i);
                // All trkpt or rtept descendants are taken, so the segments of one track join into
                // a single line.
                NodeList pts = line.getElementsByTagName(kind[1]);
                List<double[]> coordinates = new ArrayList<>();
                for (int j = 0; j < pts.getLength(); j++) {
                    coordinates.add(gpxPoint((Element) pts.item(j)));
                }
                add(app, result, polygon(childText(line, "name"), childText(line, "desc"), coordinates, maxPoints, create));
            }
        }
        // maxPolygons does not limit waypoints.
        NodeList waypoints = root.getElementsByTagName("wpt");
        for (int i = 0; i < waypoints.getLength(); i++) {
            Element wpt = (Element) waypoints.item(i);
            add(app, result, spot(app, childText(wpt, "name"), childText(wpt, "desc"), gpxPoint(wpt), create));
        }
    }

    private static double[] gpxPoint(Element pt) {
        String ele = childText(pt, "ele");
        // A missing lat or lon attribute reads as an empty string and throws, failing the whole
        // load; a missing ele gives NaN.
        return new double[]{Double.parseDouble(pt.getAttribute("lat")), Double.parseDouble(pt.getAttribute("lon")),
                ele != null ? Double.parseDouble(ele) : Double.NaN};
    }

    /**
     * A locked polygon with the app's default style. Points without altitude are looked up in one
     * request once the polygon is built.
     */
    private static AwesomePolygon polygon(String title, String description, List<double[]> coordinates,
                                          int maxPoints, boolean create) {
        AwesomePolygon polygon = new AwesomePolygon(AwesomePolygon.SHAPE_POLYGON, AwesomePolygon.NO_ID);
        // Saving stays off while the title, description and points are filled, and is turned back
        // on only when create is set.
        polygon.disableSaveToDB();
        if (title != null) {
            // A null title leaves the polygon's own default.
            polygon.title = title;
        }
        polygon.description = description != null ? description : "";
        polygon.isLocked = true;
        boolean missingAltitude = false;
        for (double[] c : coordinates) {
            // Only the first maxPoints coordinates are kept.
            if (maxPoints >= 0 && polygon.points.size() >= maxPoints) {
                break;
            }
            // A single point without altitude is enough to request the lookup for the whole
            // polygon.
            missingAltitude |= Double.isNaN(c[2]);
            polygon.points.add(new AwesomePoint(polygon, BasePoint.NO_ID, c[0], c[1],
                    Double.isNaN(c[2]) ? BasePoint.NO_FIRST_ALTITUDE : c[2]));
        }
        if (create) {
            polygon.enableSaveToDB();
            polygon.create();
        }
        if (missingAltitude) {
            polygon.updateElevationAsync();
        }
        return polygon;
    }

    private static Spot spot(App app, String name, String description, double[] c, boolean create) {
        // A spot without altitude gets 0 here rather than an elevation lookup.
        Spot spot = new Spot(app, BasePoint.NO_ID, c[0], c[1], Double.isNaN(c[2]) ? 0 : c[2],
                description != null ? description : "", Spot.DEFAULT_ICON);
        spot.name = name != null ? name : "";
        return created(spot, create);
    }

    private static Spot created(Spot spot, boolean create) {
        if (create) {
            spot.create();
        }
        return spot;
    }

    /**
     * The mGeometries entry is temporary: loadFile removes every geometry in result from it at the
     * end.
     */
    private static void add(App app, ArrayList<AwesomeGeometry> result, AwesomeGeometry geometry) {
        result.add(geometry);
        app.mGeometries.add(geometry);
    }

    private static String[] names(String[] columns) {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Each declaration starts with the column name and a space; a declaration without a
            // space makes substring throw.
            names[i] = columns[i].substring(0, columns[i].indexOf(' '));
        }
        return names;
    }

    /**
     * The element's attributes as a row of the table, typed by the column declarations.
     */
    private static Object[] row(Element e, String[] columns) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String name = columns[i].substring(0, columns[i].indexOf(' '));
            if (e.hasAttribute(name)) {
                String v = e.getAttribute(name);
                // The declared type picks the value type: "x REAL" with "12.5" gives the Double
                // 12.5. INTEGER values, including booleans saved as 1 or 0, become Long, and
                // anything else stays a string. A missing attribute leaves null.
                row[i] = columns[i].contains(" INTEGER") ? (Object) Long.parseLong(v)
                        : columns[i].contains(" REAL") ? (Object) Double.parseDouble(v) : v;
            }
        }
        return row;
    }

    private static MatrixCursor rowCursor(Element e, String[] columns) {
        MatrixCursor c = new MatrixCursor(names(columns), 1);
        c.addRow(row(e, columns));
        // Moved onto its single row so it can be read straight away.
        c.moveToFirst();
        return c;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        // Direct children only, unlike first, which searches all descendants.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String childText(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        // Trimmed text of the first direct child with that tag, or null when there is none.
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }
}
