/*
 * Exports the session drawn in setup, a three-point field, a circle and a spot, through
 * ExportWorker and checks the files handed to the share chooser. KML, GPX, CSV, PDF, PNG and MMP
 * contents are compared with the shapes, and KML, KMZ and GPX files must load back through the
 * main screen with the same geometry. The export helper waits for the chooser, opens the
 * SEND_MULTIPLE intent inside it and maps each shared file by extension. The assertions parse
 * those files with DOM, opencsv and iText.
 */
package com.privotec.measuremap.utils;

import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.assertSameSession;
import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.drawSession;
import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.loadThroughMainScreen;
import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import au.com.bytecode.opencsv.CSVReader;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.main.ScreenSteps;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.xml.AwesomeXmlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import localserver.LocalMapsServer;

@RunWith(RobolectricTestRunner.class)
public class ExportWorkerTest {
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    @Before public void startMainScreen() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        main = ScreenSteps.startMainScreen(app);
        drawSession(app, main);
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /** Exports as the export dialog does and returns the shared files by extension. */
    private Map<String, File> export(String name, boolean mmp, boolean kml, boolean png, boolean csv, boolean pdf, boolean gpx)
            throws Exception {
        // The last argument is null in both tests; the chooser starts asynchronously, so the
        // helper waits until an activity start is recorded.
        new ExportWorker(main).export(name, mmp, kml, png, csv, pdf, gpx, null);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        Map<String, File> files = new HashMap<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            File f = new File(uri.getPath());
            // Every shared file must be non-empty; the map key is the text after the last dot, so
            // a second file with the same extension would replace the first.
            assertTrue(f.length() > 0);
            files.put(f.getName().substring(f.getName().lastIndexOf('.') + 1), f);
        }
        return files;
    }

    private static List<Element> elements(File xml, String tag) throws Exception {
        // Elements come back in document order, which the tests rely on to match placemarks and
        // tracks to polygons.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private static String text(Element e, String tag) {
        // Takes the first descendant with that tag, trimmed so coordinate text does not begin with
        // an empty tuple.
        return e.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static double[][] kmlCoordinates(Element e) {
        // KML tuples are separated by whitespace and hold lon,lat with an optional altitude, so
        // each has two or three values.
        String[] tuples = text(e, "coordinates").split("\\s+");
        double[][] c = new double[tuples.length][];
        for (int i = 0; i < tuples.length; i++) {
            String[] v = tuples[i].split(",");
            c[i] = new double[v.length];
            for (int k = 0; k < v.length; k++) c[i][k] = Double.parseDouble(v[k]);
        }
        return c;
    }

    private void assertOnCircle(AwesomePolygon circle, double lat, double lng) {
        // Distance from the circle centre must equal the radius within 0.1% of it, for example 1 m
        // on a 1,000 m radius.
        assertEquals(circle.getRadius(), SphericalUtil.computeDistanceBetween(circle.getCircleCenter(), new LatLng(lat, lng)),
                circle.getRadius() * 1e-3);
    }

    @Test public void exportWritesEveryFormatWithTheShapes() throws Exception {
        AwesomePolygon field = app.getPolygons().get(0), circle = app.getPolygons().get(1);
        Spot spot = app.getSpots().get(0);
        Map<String, File> files = export("farm", true, true, true, true, true, true);
        // All six formats were asked for, so six distinct extensions must be shared, each file
        // named after the export name.
        assertEquals(6, files.size());
        for (File f : files.values()) assertTrue(f.getName().startsWith("farm-"));

        // KML: a placemark per polygon (outer ring closed, circles as generated rings) and per spot.
        List<Element> placemarks = elements(files.get("kml"), "Placemark");
        // One placemark each for the field, the circle and the spot, in that order.
        assertEquals(3, placemarks.size());
        assertEquals(field.title, text(placemarks.get(0), "name"));
        // The description is the area text and the perimeter text joined with "; ".
        assertEquals(app.getAreaString(field.area) + "; " + app.getIntermediateDistanceString((float) field.getPerimeter()),
                text(placemarks.get(0), "description"));
        double[][] ring = kmlCoordinates(placemarks.get(0));
        // Three field points plus a closing tuple: i % 3 makes the fourth equal the first, and
        // these tuples carry no altitude.
        assertEquals(4, ring.length);
        for (int i = 0; i < 4; i++) {
            AwesomePoint p = field.points.get(i % 3);
            assertArrayEquals(new double[]{p.longitude, p.latitude}, ring[i], 1e-9);
        }
        for (double[] c : kmlCoordinates(placemarks.get(1))) assertOnCircle(circle, c[1], c[0]);
        assertEquals(spot.name, text(placemarks.get(2), "name"));
        // The spot's tuple keeps its altitude as the third value.
        assertArrayEquals(new double[]{spot.longitude, spot.latitude, spot.altitude}, kmlCoordinates(placemarks.get(2))[0], 1e-9);

        // GPX: a track per polygon, points with their altitude; spots are not exported.
        List<Element> tracks = elements(files.get("gpx"), "trk");
        // Tracks exist only for the two polygons; the field's track has three points and no
        // closing repeat.
        assertEquals(2, tracks.size());
        assertEquals(field.title, text(tracks.get(0), "name"));
        NodeList pts = tracks.get(0).getElementsByTagName("trkpt");
        assertEquals(3, pts.getLength());
        for (int i = 0; i < 3; i++) {
            Element pt = (Element) pts.item(i);
            AwesomePoint p = field.points.get(i);
            assertEquals(p.latitude, Double.parseDouble(pt.getAttribute("lat")), 1e-9);
            assertEquals(p.longitude, Double.parseDouble(pt.getAttribute("lon")), 1e-9);
            assertEquals(p.altitude, Double.parseDouble(text(pt, "ele")), 1e-9);
        }
        pts = tracks.get(1).getElementsByTagName("trkpt");
        for (int i = 0; i < pts.getLength(); i++) {
            Element pt = (Element) pts.item(i);
            assertOnCircle(circle, Double.parseDouble(pt.getAttribute("lat")), Double.parseDouble(pt.getAttribute("lon")));
        }
        // No waypoints, so the spot is left out of GPX.
        assertEquals(0, elements(files.get("gpx"), "wpt").size());

        // CSV: measures, then a row per point with the distance to the next one (the last to the first).
        List<String[]> rows = new CSVReader(new FileReader(files.get("csv"))).readAll();
        // Row 1 holds the field's title, area and perimeter texts; its point rows start at row 4.
        assertArrayEquals(new String[]{field.title, app.getAreaString(field.area),
                app.getIntermediateDistanceString((float) field.getPerimeter())}, rows.get(1));
        for (int i = 0; i < 3; i++) {
            String[] row = rows.get(4 + i);
            AwesomePoint p = field.points.get(i);
            assertEquals(String.valueOf(i), row[0]);
            assertArrayEquals(new double[]{p.latitude, p.longitude, p.altitude},
                    new double[]{Double.parseDouble(row[1]), Double.parseDouble(row[2]), Double.parseDouble(row[3])}, 1e-9);
            // The last point's distance wraps to the first: for i = 2 the next index is (2 + 1) %
            // 3 = 0.
            assertEquals(SphericalUtil.computeDistanceBetween(p.getPosition(), field.points.get((i + 1) % 3).getPosition()),
                    Double.parseDouble(row[4]), 1e-6);
        }
        // The spot block is found by its name in the first column; its latitude and longitude rows
        // follow.
        int spotRow = 0;
        while (!rows.get(spotRow)[0].equals(spot.name)) spotRow++;
        assertArrayEquals(new String[]{main.getString(R.string.latitude), "" + spot.latitude}, rows.get(spotRow + 1));
        assertArrayEquals(new String[]{main.getString(R.string.longitude), "" + spot.longitude}, rows.get(spotRow + 2));

        // PDF: a report with a chapter per polygon and per spot.
        PdfReader pdf = new PdfReader(files.get("pdf").getPath());
        StringBuilder report = new StringBuilder();
        // PdfReader numbers pages from 1; the text of all pages is joined before searching.
        for (int i = 1; i <= pdf.getNumberOfPages(); i++) report.append(PdfTextExtractor.getTextFromPage(pdf, i)).append('\n');
        // Both titles, the spot name, a field latitude and the labelled spot latitude must each
        // appear somewhere in the report.
        for (String s : new String[]{field.title, circle.title, spot.name, "" + field.points.get(2).latitude,
                main.getString(R.string.latitude) + ": " + spot.latitude}) {
            assertTrue(s, report.indexOf(s) >= 0);
        }

        // PNG: the map snapshot; MMP: the session.
        Bitmap png = BitmapFactory.decodeFile(files.get("png").getPath());
        // The snapshot must decode as a non-empty image.
        assertTrue(png.getWidth() > 0 && png.getHeight() > 0);
        // The MMP file must load back to the same polygons and spots as the live session.
        assertSameSession(app.getPolygons(), app.getSpots(),
                AwesomeXmlManager.loadFile(app, main, new AwesomeLocalFile(files.get("mmp")), -1, -1, false));
    }

    private void assertLoadedField(AwesomePolygon field, AwesomePolygon loaded, int points) throws InterruptedException {
        assertEquals(field.title, loaded.title);
        assertTrue(loaded.isLocked);
        assertEquals(points, loaded.points.size());
        // Waits until the last point's altitude is fetched, then compares every loaded point.
        waitFor(() -> loaded.points.get(points - 1).altitude != BasePoint.NO_FIRST_ALTITUDE);
        for (int i = 0; i < points; i++) {
            // i % 3 lets a fourth loaded point, the closing one from KML, be compared with the
            // field's first point.
            AwesomePoint p = field.points.get(i % 3), l = loaded.points.get(i);
            assertArrayEquals(new double[]{p.latitude, p.longitude, p.altitude}, new double[]{l.latitude, l.longitude, l.altitude}, 1e-9);
        }
    }

    @Test public void kmlKmzAndGpxExportsImportBack() throws Exception {
        AwesomePolygon field = app.getPolygons().get(0), circle = app.getPolygons().get(1);
        Spot spot = app.getSpots().get(0);
        // Without PNG or PDF no snapshot is taken; an empty name becomes the "no name" text.
        Map<String, File> files = export("", false, true, false, false, false, true);
        assertEquals(2, files.size());
        assertTrue(files.get("kml").getName().startsWith(main.getString(R.string.no_name) + "-"));

        File kmz = new File(app.getCacheDir(), "farm.kmz");
        // A KMZ is a zip holding the KML document, written here as doc.kml with the exported
        // bytes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(Files.readAllBytes(files.get("kml").toPath()));
        }
        for (File kml : new File[]{files.get("kml"), kmz}) {
            loadThroughMainScreen(app, main, kml);
            // Each load gives three geometries: the field, the circle and the spot.
            assertEquals(3, app.mGeometries.size());
            // The closed KML ring loads as a closed polygon; altitudes, not in the ring, are fetched anew.
            assertLoadedField(field, app.getPolygons().get(0), 4);
            for (AwesomePoint p : app.getPolygons().get(1).points) assertOnCircle(circle, p.latitude, p.longitude);
            Spot s = app.getSpots().get(0);
            assertEquals(spot.name, s.name);
            assertEquals(spot.descriptionText, s.descriptionText);
            assertArrayEquals(new double[]{spot.latitude, spot.longitude, spot.altitude}, new double[]{s.latitude, s.longitude, s.altitude}, 1e-9);
        }

        loadThroughMainScreen(app, main, files.get("gpx"));
        // GPX holds no waypoints, so only the two polygons load; the circle is checked by title
        // only.
        assertEquals(2, app.mGeometries.size());
        assertLoadedField(field, app.getPolygons().get(0), 3);
        assertEquals(circle.title, app.getPolygons().get(1).title);
    }
}
