/*
 * Robolectric tests check that a drawn session of polygons, a circle and a spot keeps its titles,
 * shapes, points, altitudes, areas and spot details when written to an .mmp file and read back. A
 * local maps server and the main screen are started before each test, and Parse state is reset
 * after it. drawSession builds the geometry and waits for the altitude lookups, and
 * assertSameSession compares the loaded geometry with the drawn geometry field by field. Loading
 * goes through the main screen's activity result, and the helpers wait until app.canCluster is
 * true again.
 */
package com.privotec.measuremap.xml;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.FileBrowserActivity;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.main.ScreenSteps;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalMapsServer;

@RunWith(RobolectricTestRunner.class)
public class AwesomeXmlManagerTest {
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    @Before public void startMainScreen() throws Exception {
        server = LocalMapsServer.start(); // new points fetch their altitude
        app = (App) RuntimeEnvironment.getApplication();
        main = ScreenSteps.startMainScreen(app);
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /**
     * Polls up to 500 times, idling the paused main looper and then sleeping 20 ms, so it waits a
     * little over 10 s before failing. Without the idle, work posted to the main thread, such as
     * lookup results, would never run in Robolectric.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A field of three points, a circle and a spot, made as the main screen makes them. */
    public static void drawSession(App app, MainActivity main) throws InterruptedException {
        main.addPolygonPoint(new LatLng(45.10001, 7.60002));
        main.addPolygonPoint(new LatLng(45.10502, 7.60003));
        main.addPolygonPoint(new LatLng(45.10303, 7.60904));
        // The title holds XML-special characters (&, quotes, < and >), and assertSameSession
        // compares titles exactly, so saving must keep them intact.
        app.mCurrentPolygon.setTitle("North & \"big\" <field>");
        app.mCurrentPolygon.lock();
        AwesomePolygon circle = new AwesomePolygon(AwesomePolygon.SHAPE_CIRCLE, AwesomePolygon.NO_ID);
        app.mGeometries.add(circle);
        circle.addPoint(new LatLng(45.2, 7.7));
        circle.addPoint(new LatLng(45.201, 7.7));
        Spot spot = new Spot(app, new LatLng(45.3, 7.8));
        spot.name = "Well";
        // A newline in the description must also come back unchanged.
        spot.descriptionText = "deep\nwater";
        spot.setSpotIcon(3);
        spot.create();
        app.mGeometries.add(spot);
        // Altitudes come from the local server, so the test waits until every polygon point has a
        // non-zero altitude and the spot has a positive one. Otherwise it would save values that
        // are still being filled in.
        waitFor(() -> {
            for (AwesomePolygon p : app.getPolygons()) for (AwesomePoint ap : p.points) if (ap.altitude == 0) return false;
            return app.getSpots().get(0).altitude > 0; // NaN until its lookup answers
        });
    }

    public static void assertSameSession(List<AwesomePolygon> polygons, List<Spot> spots, List<AwesomeGeometry> loaded) {
        List<AwesomePolygon> lp = new ArrayList<>();
        List<Spot> ls = new ArrayList<>();
        for (AwesomeGeometry g : loaded) {
            // Any geometry that is not a polygon is cast to Spot, so another geometry type would
            // throw ClassCastException. Loaded items are matched by index, which means the save
            // must keep their order.
            if (g instanceof AwesomePolygon) lp.add((AwesomePolygon) g); else ls.add((Spot) g);
        }
        assertEquals(polygons.size(), lp.size());
        for (int i = 0; i < polygons.size(); i++) {
            AwesomePolygon a = polygons.get(i), b = lp.get(i);
            assertEquals(a.title, b.title);
            assertEquals(a.getShape(), b.getShape());
            assertEquals(a.points.size(), b.points.size());
            for (int j = 0; j < a.points.size(); j++) {
                assertEquals(a.points.get(j).latitude, b.points.get(j).latitude, 1e-9);
                assertEquals(a.points.get(j).longitude, b.points.get(j).longitude, 1e-9);
                assertEquals(a.points.get(j).altitude, b.points.get(j).altitude, 1e-9);
            }
            // The tolerance is relative, with a small floor for an area of zero. For example, an
            // area of 200000 allows a difference of 0.200000001.
            assertEquals(a.area, b.area, 1e-6 * a.area + 1e-9);
        }
        assertEquals(spots.size(), ls.size());
        for (int i = 0; i < spots.size(); i++) {
            Spot a = spots.get(i), b = ls.get(i);
            assertEquals(a.name, b.name);
            assertEquals(a.descriptionText, b.descriptionText);
            assertEquals(a.getSpotIconId(), b.getSpotIconId());
            assertEquals(a.latitude, b.latitude, 1e-9);
            assertEquals(a.longitude, b.longitude, 1e-9);
        }
    }

    @Test public void sessionSavedThroughTheFileBrowserLoadsBackEqual() throws Exception {
        drawSession(app, main);
        ArrayList<AwesomePolygon> polygons = app.getPolygons();
        ArrayList<Spot> spots = app.getSpots();

        // Robolectric does not start activities itself. The test takes the intent that the menu
        // action recorded and builds the file browser from it.
        main.onMenuItemSelected(null, R.id.menu_save);
        Intent saveIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FileBrowserActivity saver = Robolectric.buildActivity(FileBrowserActivity.class, saveIntent).setup().get();
        shadowOf(saver).clickMenuItem(R.id.menu_save_load_file);
        waitFor(saver::isFinishing);
        // No name was typed, so the file is expected to carry the app's no_name string plus ".mmp"
        // in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), saver.getString(R.string.no_name) + ".mmp");
        assertTrue(saved.exists());

        main.onMenuItemSelected(null, R.id.menu_load);
        Intent load = shadowOf(main).getNextStartedActivityForResult().intent;
        FileBrowserActivity loader = Robolectric.buildActivity(FileBrowserActivity.class, load).setup().get();
        loader.onFileSelected(new AwesomeLocalFile(saved));
        assertEquals(Activity.RESULT_OK, shadowOf(loader).getResultCode());
        returnToMainScreen(app, main, load);
        assertSameSession(polygons, spots, app.mGeometries);
        // None of the loaded polygons is contained in the drawn list, so the comparison above was
        // made against newly built objects.
        for (AwesomePolygon p : app.getPolygons()) assertFalse(polygons.contains(p));
    }

    /** The file browser's result: the main screen loads the chosen files (app.selectedFiles). */
    private static void returnToMainScreen(App app, MainActivity main, Intent load) throws InterruptedException {
        app.canCluster = false; // until the loader is done
        // The result comes back with RESULT_OK and no data intent, so the main screen must find
        // its files somewhere other than the intent.
        shadowOf(main).receiveResult(load, Activity.RESULT_OK, null);
        waitFor(() -> app.canCluster);
    }

    /** Loads a file as the main screen does with the file browser's choice. */
    public static void loadThroughMainScreen(App app, MainActivity main, File file) throws InterruptedException {
        main.onMenuItemSelected(null, R.id.menu_load);
        Intent load = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing first makes this path the only file loaded.
        app.selectedFiles.clear();
        app.selectedFiles.put(file.getPath(), new AwesomeLocalFile(file));
        returnToMainScreen(app, main, load);
    }

    @Test public void holesAndBuffersFindTheirLoadedParents() throws Exception {
        drawSession(app, main);
        AwesomePolygon field = app.getPolygons().get(0);
        // Polygons now run: field 0, circle 1, hole 2, and then the buffer as 3 after
        // createBuffer.
        main.addShape("hole"); // a new polygon inside the locked field
        main.addPolygonPoint(new LatLng(45.102, 7.602));
        main.addPolygonPoint(new LatLng(45.103, 7.602));
        main.addPolygonPoint(new LatLng(45.1025, 7.603));
        app.mCurrentPolygon.setIsHole(field, true, false);
        field.refreshHoles();
        field.createBuffer(30);
        // Anything createBuffer posted to the main looper runs here, before the areas are read.
        shadowOf(Looper.getMainLooper()).idle();
        double fieldArea = field.area, bufferArea = app.getPolygons().get(3).area;
        File f = new File(app.getCacheDir(), "holes.mmp");
        AwesomeXmlManager.saveXml(new FileOutputStream(f), app.getPolygons(), app.getSpots());

        loadThroughMainScreen(app, main, f);
        List<AwesomePolygon> loaded = app.getPolygons();
        // The four polygons are the field, the circle, the hole and the buffer.
        assertEquals(4, loaded.size());
        AwesomePolygon lField = loaded.get(0), lHole = loaded.get(2), lBuffer = loaded.get(3);
        assertTrue(lHole.isHole());
        assertEquals(lField.getId(), lHole.parentId);
        assertEquals(lField.getId(), lBuffer.parentId);
        // The field gets a new id on loading, yet the hole and the buffer point to it. This shows
        // that parent links are remapped and not copied as stored.
        assertNotEquals(field.getId(), lField.getId());
        assertEquals(fieldArea, lField.area, 1e-6 * fieldArea);
        assertEquals(bufferArea, lBuffer.area, 1e-6 * bufferArea);
    }

    @Test public void unreadableFileLoadsNothing() throws Exception {
        File f = new File(app.getCacheDir(), "broken.mmp");
        // The text stops inside an unfinished point tag, so it is not well-formed XML.
        Files.write(f.toPath(), "<mmp><polygon polygon_id=\"1\" shape=\"0\"><point".getBytes("UTF-8"));
        assertNull(AwesomeXmlManager.loadFile(app, main, new AwesomeLocalFile(f), -1, -1, true));
    }
}
