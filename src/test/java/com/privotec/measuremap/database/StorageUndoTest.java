/*
 * Drives the real content provider and its undo log through the running main screen. Shapes are
 * drawn with ScreenSteps.draw or built through the model, saved or edited, and then read back
 * either as raw cursor rows or through the model's readers. main.undo and main.redo are checked
 * against both the objects in memory and the stored rows. Before each test a local maps server is
 * started for elevation lookups and the main screen is opened; afterwards the server is stopped
 * and Parse is reset. Steps are followed by idle() so that queued work has run before anything is
 * asserted, and undoRows() counts the log rows a write leaves.
 */
package com.privotec.measuremap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.privotec.measuremap.main.ScreenSteps.draw;
import static com.privotec.measuremap.main.ScreenSteps.idle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.database.AwesomeTables.Points;
import com.privotec.measuremap.database.AwesomeTables.Polygons;
import com.privotec.measuremap.database.AwesomeTables.Spots;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.main.ScreenSteps;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalMapsServer;

/**
 * Shapes kept in the content provider, and undo/redo through the undo log its triggers fill, run
 * by the main screen's undo and redo.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUndoTest {
    /**
     * These are set anew for each test in startMainScreen and are used by every helper below.
     */
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    @Before
    public void startMainScreen() throws Exception {
        server = LocalMapsServer.start(); // points look up their elevation
        app = (App) RuntimeEnvironment.getApplication();
        main = ScreenSteps.startMainScreen(app);
    }

    @After
    public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /** What the main screen's spot dialog does on "create". */
    private Spot spot(String name, int icon, LatLng position) {
        // The fields are set before create so that they go into the stored row; the spot is then
        // added to app.mGeometries so the app also holds it in memory, and idle() lets the save
        // finish before the spot is returned.
        Spot spot = new Spot(app, position);
        spot.name = name;
        spot.descriptionText = "deep";
        spot.setSpotIcon(icon);
        spot.create();
        app.mGeometries.add(spot);
        idle();
        return spot;
    }

    /**
     * Tests compare this count before and after a write rather than against a fixed number.
     */
    private long undoRows() {
        return AwesomeTables.UndoLogs.getUndoCount(app);
    }

    /**
     * Checks the count, that each point's index equals its position, and each longitude exactly
     * (delta 0), because the drawn values must pass through unchanged.
     */
    private void assertLongitudes(AwesomePolygon poly, double... lngs) {
        assertEquals(lngs.length, poly.getPointsCount());
        for (int i = 0; i < lngs.length; i++) {
            assertEquals(i, poly.points.get(i).index);
            assertEquals(lngs[i], poly.points.getPoints().get(i).longitude, 0);
        }
    }

    @Test
    public void polygonAndSpotSavedByTheModelAreReadBack() {
        // Three latitude and longitude pairs give a three-corner polygon.
        AwesomePolygon poly = draw(main, 10, 20, 10, 20.001, 10.001, 20.001);
        poly.points.get(1).setDescription("gate");
        // the lock dialog with a title, "close" and "lock"
        poly.disableSaveToDB();
        poly.title = "Field";
        poly.setClosed(true);
        poly.setLocked(true, false);
        poly.enableSaveToDB();
        poly.saveToDB();
        Spot spot = spot("Well", 3, new LatLng(10.0005, 20.0002));

        Cursor c = app.getContentResolver().query(Polygons.CONTENT_URI, AwesomeTables.STAR, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(poly.getId(), c.getInt(Polygons.INDEX_POLYGON_ID));
        assertEquals("Field", c.getString(Polygons.INDEX_TITLE));
        // The closed triangle is stored with four points: the corners below repeat the first
        // corner {10, 20} at index 3.
        assertEquals(4, c.getInt(Polygons.INDEX_NUM_POINTS));
        assertEquals(poly.area, c.getDouble(Polygons.INDEX_TOTAL_AREA), 1e-6);
        assertEquals(poly.getPerimeter(), c.getDouble(Polygons.INDEX_TOTAL_PERIMETER), 1e-6);
        assertEquals(1, c.getInt(Polygons.INDEX_IS_LOCKED));
        c.close();
        c = app.getContentResolver().query(Polygons.getPointsUri(poly.getId()), AwesomeTables.STAR, null, null, null);
        double[][] corners = {{10, 20}, {10, 20.001}, {10.001, 20.001}, {10, 20}};
        assertEquals(corners.length, c.getCount());
        // Rows come back in index order, so row i must carry the id of poly.points.get(i) and
        // index i.
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(poly.points.get(i).getId(), c.getInt(Points.INDEX_POINT_ID));
            assertEquals(i, c.getInt(Points.INDEX_INDEX));
            assertEquals(corners[i][0], c.getDouble(Points.INDEX_LAT), 0);
            assertEquals(corners[i][1], c.getDouble(Points.INDEX_LONG), 0);
            // Only the second point was given a description; the others are stored as empty
            // strings, not null.
            assertEquals(i == 1 ? "gate" : "", c.getString(Points.INDEX_DESCRIPTION));
        }
        c.close();
        c = app.getContentResolver().query(Spots.getSpotContentUri(spot.getId()), AwesomeTables.STAR, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Well", c.getString(Spots.INDEX_NAME));
        assertEquals(3, c.getInt(Spots.INDEX_ICON_ID));
        assertEquals(10.0005, c.getDouble(Spots.INDEX_LAT), 0);
        c.close();

        // Reading back through the model must give every field saved above, including the point
        // description and the spot's icon id.
        AwesomePolygon loaded = AwesomePolygon.getPolygonFromDB(app, poly.getId(), -1);
        Spot loadedSpot = Spot.getSpotFromDB(app, spot.getId());
        idle();
        assertEquals("Field", loaded.title);
        assertTrue(loaded.isLocked);
        assertEquals(poly.area, loaded.area, 1e-6);
        assertEquals(poly.getPerimeter(), loaded.getPerimeter(), 1e-6);
        assertEquals(poly.points.getPoints(), loaded.points.getPoints());
        assertEquals("gate", loaded.points.get(1).getDescription());
        assertEquals("Well", loadedSpot.name);
        assertEquals("deep", loadedSpot.getDescription());
        assertEquals(3, loadedSpot.getSpotIconId());
        assertEquals(new LatLng(10.0005, 20.0002), loadedSpot.getPosition());
    }

    /**
     * Swaps the provider's private database manager for one whose getWritable always throws
     * SQLiteFullException, lets the spot's save run against it, and then restores the real one.
     * The test passes only if a delete from another thread then completes within ten seconds, so
     * the failed open must not leave the next writer waiting.
     */
    @Test
    public void aWriteThatCannotOpenTheDatabaseLeavesItToTheNextWrite() throws Exception {
        AwesomeProvider provider = (AwesomeProvider) app.getContentResolver()
                .acquireContentProviderClient(Points.CONTENT_URI).getLocalContentProvider();
        // dm is private, so it is reached by reflection and set back afterwards.
        Field dm = AwesomeProvider.class.getDeclaredField("dm");
        dm.setAccessible(true);
        Object opened = dm.get(provider);
        dm.set(provider, new DatabaseManager(app) {
            @Override
            public SQLiteDatabase getWritable() {
                throw new SQLiteFullException("database or disk is full");
            }
        });
        // The save runs while the database cannot be opened, and the test needs this call to
        // return without throwing.
        spot("Well", 3, new LatLng(1, 2));
        dm.set(provider, opened);
        // the next write comes from another thread, as the session's loaders write
        Future<Integer> write = Executors.newSingleThreadExecutor()
                .submit(() -> app.getContentResolver().delete(Spots.CONTENT_URI, null, null));
        // The timeout turns a write that hangs into a failed test instead of a stuck run.
        write.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void undoAndRedoOnTheMainScreen() {
        AwesomePolygon poly = draw(main, 0, 0, 0, 0.01, 0.01, 0.01);
        double triangle = poly.area;
        // One more pair is added to the same polygon, as poly.area now gives the square's area.
        draw(main, 0.01, 0);
        double square = poly.area;

        // Undo must take the fourth point away both in memory and in the Points table, leaving
        // three rows and the triangle's area.
        main.undo(); // takes the added point away
        idle();
        assertLongitudes(poly, 0, 0.01, 0.01);
        assertEquals(triangle, poly.area, 1e-6);
        assertEquals(3, AwesomeTables.getTableRowCount(app, Points.NAME));
        main.redo(); // puts it back at the end
        idle();
        assertLongitudes(poly, 0, 0.01, 0.01, 0);
        assertEquals(square, poly.area, 1e-6);
        assertEquals(4, AwesomeTables.getTableRowCount(app, Points.NAME));

        // The point at index 2, at (0.01, 0.01), is moved to (0.02, 0.02).
        AwesomePoint corner = poly.points.get(2);
        poly.movePoint(corner, new LatLng(0.02, 0.02), true); // the move operation on an unlocked polygon
        idle();
        // Undo must restore both the point object and the polygon's coordinate list, along with
        // the square's area.
        main.undo();
        idle();
        assertEquals(new LatLng(0.01, 0.01), corner.getPosition());
        assertEquals(new LatLng(0.01, 0.01), poly.points.getPoints().get(2));
        assertEquals(square, poly.area, 1e-6);
        main.redo();
        idle();
        assertEquals(new LatLng(0.02, 0.02), poly.points.getPoints().get(2));
        // The point is read back from storage so that the redone move is checked in the table and
        // not only in memory.
        assertEquals(new LatLng(0.02, 0.02), AwesomePoint.getPointFromDB(app, corner.getId()).getPosition());
    }

    @Test
    public void undoPutsRemovedPointsAndSpotsBack() {
        // Longitudes are 0, 0.001, 0.002, 0.003, 0.003; removing index 1 twice takes away 0.001
        // and then 0.002.
        AwesomePolygon poly = draw(main, 0, 0, 0, 0.001, 0, 0.002, 0, 0.003, 0.001, 0.003);
        poly.removePoint(poly.points.get(1)); // the remove operation, twice in the middle
        idle();
        poly.removePoint(poly.points.get(1));
        idle();
        assertLongitudes(poly, 0, 0.003, 0.003);
        // Each undo puts back the latest removal first, so 0.002 returns before 0.001.
        main.undo();
        idle();
        assertLongitudes(poly, 0, 0.002, 0.003, 0.003);
        main.undo();
        idle();
        assertLongitudes(poly, 0, 0.001, 0.002, 0.003, 0.003);
        // Point 2 sits at (0, 0.002), and both of its neighbours are 0.001° of longitude away on
        // the equator, about 111.32 m, so the restored point's label reflects its restored
        // neighbours.
        assertEquals("111.32 m", poly.points.get(2).distanceLabel.getTitle());

        Spot spot = spot("Well", 3, new LatLng(1, 2));
        // Removing the spot, and then undoing that, must bring back a spot with the same id, name
        // and position.
        app.removeGeometry(spot);
        assertEquals(0, app.mGeometries.getSpotsCount());
        main.undo();
        idle();
        Spot back = app.getSpots().get(0);
        assertEquals(spot.getId(), back.getId());
        assertEquals("Well", back.name);
        assertEquals(new LatLng(1, 2), back.getPosition());
    }

    @Test
    public void onlyRealChangesWithTriggersOnLeaveUndoRows() {
        // drawn as the free-drawing operation does: points without elevation lookup, saved with the triggers off
        AwesomePolygon poly = new AwesomePolygon(AwesomePolygon.SHAPE_POLYGON, -2);
        app.mGeometries.add(poly);
        app.mCurrentPolygon = poly;
        for (double lng : new double[]{0, 0.01, 0.02}) {
            poly.addPolygonPoint(new AwesomePoint(poly, new LatLng(0, lng), -2.0), false, false, false);
        }
        // The count is taken after this first save, so the writes below are compared against it.
        poly.saveToDB();
        idle();
        long rows = undoRows();
        poly.saveToDB(); // nothing changed
        poly.points.get(1).saveToDB(true);
        poly.setTitle("Renamed"); // changes saved with the triggers off
        poly.points.get(1).setDescription("gate");
        // None of the four writes above may add an undo row.
        assertEquals(rows, undoRows());
        // These writes must still reach storage even though they leave no undo row.
        assertEquals("Renamed", AwesomePolygon.getPolygonFromDB(app, poly.getId(), -1).title);
        assertEquals("gate", AwesomePoint.getPointFromDB(app, poly.points.get(1).getId()).getDescription());

        // an insert leaves one row, though every later point's stored index changes
        poly.insertPoint(new AwesomePoint(poly, new LatLng(0, 0.005), -2.0), poly.points.get(1), false);
        idle();
        assertEquals(rows + 1, undoRows());
        assertEquals(3, AwesomePoint.getPointFromDB(app, poly.points.get(3).getId()).index);

        main.undo();
        idle();
        // Undoing the insert leaves one entry that could be redone.
        assertEquals(1, app.redoStack.size());
        // The moved point keeps its longitude of 0.02; because the redo stack has been emptied,
        // the redo below changes nothing and the inserted point stays out.
        poly.movePoint(poly.points.get(2), new LatLng(0.01, 0.02), false); // a new change drops what could be redone
        assertEquals(0, app.redoStack.size());
        main.redo();
        idle();
        assertLongitudes(poly, 0, 0.01, 0.02);
    }
}
