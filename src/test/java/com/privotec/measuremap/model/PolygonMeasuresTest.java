/*
 * Drives the main screen under Robolectric to draw, lock, edit and reload shapes, then checks
 * their area, perimeter and radius, the labels and info bar texts built from them, and the rows
 * stored for them. Before each test a local maps server and the main activity start; after each,
 * the server stops and Parse state is reset. Shapes come from the screen helper draw or from the
 * same AwesomePolygon calls the screen's operations make. idle() runs the main looper after each
 * step so label and storage updates land before the asserts.
 */
package com.privotec.measuremap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.privotec.measuremap.main.ScreenSteps.draw;
import static com.privotec.measuremap.main.ScreenSteps.idle;

import android.database.Cursor;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.main.ScreenSteps;
import com.privotec.measuremap.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import localserver.LocalMapsServer;

/**
 * Measures of shapes drawn on the main screen. Expected values come from spherical geometry on the
 * app's default datum radius (WGS84 semi-major axis): near the equator a cell spanning dLng and
 * latitudes 0..lat has the area R^2 dLng sin(lat).
 */
@RunWith(RobolectricTestRunner.class)
public class PolygonMeasuresTest {
    /**
     * Sphere radius in metres behind every expected value; with it 0.001 deg of arc is 6378137 ×
     * 1.745e-5 ≈ 111.32 m.
     */
    private static final double EARTH = 6378137;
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

    /** What the lock dialog does with "close" and "lock" checked. */
    private void lock(AwesomePolygon poly) {
        // Saving is turned off while the closed and locked flags change, then turned back on for a
        // single saveToDB that writes the final state.
        poly.disableSaveToDB();
        poly.setClosed(true);
        poly.setLocked(true, false);
        poly.enableSaveToDB();
        poly.saveToDB();
        // Clearing mCurrentPolygon leaves no shape in progress, as after the dialog closes.
        app.mCurrentPolygon = null;
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void rectangleAreaAndPerimeterAreShownInEveryUnitSystem() {
        // 0.01 deg of longitude by 0.005 deg of latitude on the equator
        AwesomePolygon rect = draw(main, 0, 0, 0, 0.01, 0.005, 0.01, 0.005, 0);
        // Corners are latitude/longitude pairs (0,0), (0,0.01), (0.005,0.01), (0.005,0); with the
        // perimeter flag on, the title label shows the perimeter under the area.
        rect.showPerimeterMeasure = true;
        lock(rect);
        // Worked numbers: dLng = 1.745e-4 rad and lat = 8.727e-5 rad, so the area is R² × 1.745e-4
        // × 8.727e-5 ≈ 619,601 m², the first row's text. The perimeter adds the equator edge
        // R·dLng ≈ 1,113.19 m, the two meridian edges 2R·lat ≈ 1,113.19 m and the top edge's
        // great-circle length 2R·asin(cos lat · sin(dLng/2)), about 3,339.58 m in all.
        double dLng = Math.toRadians(0.01), lat = Math.toRadians(0.005);
        assertEquals(EARTH * EARTH * dLng * Math.sin(lat), rect.area, 0.01);
        assertEquals(EARTH * dLng + 2 * EARTH * lat + 2 * EARTH * Math.asin(Math.cos(lat) * Math.sin(dLng / 2)),
                rect.getPerimeter(), 1e-6);

        // Each row sets the measure, length and surface unit indexes and both short-unit
        // preferences, then gives the expected area, perimeter and point-2 side texts. The 556.6 m
        // side is R × 0.005° = 6378137 × 8.727e-5. With short units on, the perimeter stays in
        // metres (3,339.58 m) instead of becoming 3.34 km.
        Object[][] shown = {
                // measure unit, length unit, surface unit, short units; area, perimeter, 556.6 m side
                {0, 0, 0, false, "619,601 m²", "3.34 km", "556.6 m"},
                {0, 1, 1, false, "61.96 ha", "0.83 ri", "306.13 ken"},
                {0, 2, 2, false, "61.96 ha", "6.68 l²", "347.87 b²"},
                {0, 0, 3, false, "745 f(v)", "3.34 km", "556.6 m"},
                {0, 0, 4, false, "95 f(ca)", "3.34 km", "556.6 m"},
                {0, 0, 5, false, "96 f(co)", "3.34 km", "556.6 m"},
                {0, 0, 6, false, "624.56 tan", "3.34 km", "556.6 m"},
                {0, 0, 7, false, "929.4 mu", "3.34 km", "556.6 m"},
                {0, 0, 8, false, "157 c", "3.34 km", "556.6 m"},
                {0, 0, 0, true, "619,601 m²", "3,339.58 m", "556.6 m"},
                {1, 0, 0, false, "6,669,328 sq ft", "2.08 mile", "0.35 mile"},
                {1, 1, 1, false, "741,037 sq yd", "1.8 nmi", "0.3 nmi"},
                {1, 2, 2, false, "153.11 acres", "2.08 mile", "608 yd"},
                {1, 3, 2, false, "153.11 acres", "1.8 nmi", "608 yd"},
                {1, 4, 2, false, "153.11 acres", "166.01 ch", "27.67 ch"},
                {1, 0, 0, true, "6,669,328 sq ft", "10,956 ft", "1,826 ft"},
        };
        // Units change in place on the same locked shape, so every row checks that existing labels
        // are rebuilt.
        for (Object[] row : shown) {
            // as the settings screen does on a unit change
            app.mMeasureUnit = (Integer) row[0];
            app.mLengthUnit = (Integer) row[1];
            app.mSurfaceUnit = (Integer) row[2];
            // commit writes synchronously, so both values are in the preferences before
            // reloadMeasures runs.
            app.privatePrefs.edit().putBoolean("use-short-length", (Boolean) row[3])
                    .putBoolean("use-short-surface", (Boolean) row[3]).commit();
            // reloadMeasures comes before onMeasureChanged, and idle() runs the main looper so
            // queued relabelling is done before the labels are read.
            app.reloadMeasures();
            main.onMeasureChanged();
            idle();
            // The unit indexes, such as 1/3/2, head every failure message so a failing row can be
            // told apart.
            String units = row[0] + "/" + row[1] + "/" + row[2];
            assertEquals(units, rect.title + "\n" + row[4] + "\n" + row[5], rect.titleLabel.getTitle());
            // Point 2's label holds the length of the edge ending at it, the 0.005° meridian side
            // from (0,0.01) to (0.005,0.01).
            assertEquals(units, row[6], rect.points.get(2).distanceLabel.getTitle());
            assertEquals(units, "Total area: " + row[4], text(R.id.info_top_area_tv));
            assertEquals(units, "Total perimeter: " + row[5], text(R.id.info_top_perimeter_tv));
        }
        app.mLengthUnit = Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK;
        assertEquals("lk", app.getDistanceUnit(true)); // the unit the buffer and track mode dialogs show
    }

    @Test
    public void holeIsTakenOffTheAreaOfItsPolygon() {
        // Outer square 0.01° on each side; the hole is a 0.002° square inside it, from 0.002° to
        // 0.004°.
        AwesomePolygon outer = draw(main, 0, 0, 0, 0.01, 0.01, 0.01, 0.01, 0);
        lock(outer);
        AwesomePolygon hole = draw(main, 0.002, 0.002, 0.002, 0.004, 0.004, 0.004, 0.004, 0.002);
        lock(hole);
        // the main screen's answer "yes" to "is this polygon a hole?"
        hole.disableSaveToDB();
        // setIsHole ties the hole to outer; saving is paused around it as in lock, so one save
        // follows.
        hole.setIsHole(outer, true, false);
        hole.enableSaveToDB();
        hole.saveToDB();
        idle();

        // Band formula for each: outer ≈ R² × 1.745e-4 × 1.745e-4 ≈ 1,239,200 m²; hole = R² × dLng
        // × (sin 0.004° − sin 0.002°) ≈ 49,570 m². Outer therefore drops to about 1,189,630 m²,
        // shown as 1.19 km².
        double outerArea = EARTH * EARTH * Math.toRadians(0.01) * Math.sin(Math.toRadians(0.01));
        double holeArea = EARTH * EARTH * Math.toRadians(0.002) * (Math.sin(Math.toRadians(0.004)) - Math.sin(Math.toRadians(0.002)));
        assertEquals(holeArea, hole.area, 0.01);
        assertEquals(outerArea - holeArea, outer.area, 0.01);
        // Without showPerimeterMeasure set, the title carries only the area line.
        assertEquals(outer.title + "\n1.19 km²", outer.titleLabel.getTitle());
        // The app total counts the outer polygon's net area once, so the hole is not added on top
        // of it.
        assertEquals(outerArea - holeArea, app.getTotalArea().doubleValue(), 0.01);
    }

    @Test
    public void circleMeasuresComeFromItsRadiusPointAlsoAfterReload() {
        // what the main screen's circle operation does with its two crosshair taps
        AwesomePolygon circle = new AwesomePolygon(AwesomePolygon.SHAPE_CIRCLE, -2);
        // The circle is registered in mGeometries and made current before its centre is set, the
        // order the operation's taps follow.
        app.mGeometries.add(circle);
        app.mCurrentPolygon = circle;
        circle.setCircleCenter(new LatLng(0, 0));
        // idle() runs the work queued by the centre before the radius point is set.
        idle();
        circle.setCircleRadius(new LatLng(0.01, 0));
        // savePoints stores the centre and radius point, which the reload below rebuilds the
        // measures from.
        circle.savePoints();
        lock(circle);
        // r = 6378137 × 1.745e-4 ≈ 1,113.19 m, so the area is about 3.893e6 m² and the perimeter
        // about 6,994.3 m.
        double r = EARTH * Math.toRadians(0.01);
        assertEquals(r, circle.getRadius(), 1e-6);
        assertEquals(Math.PI * r * r, circle.area, 1e-3);
        assertEquals(2 * Math.PI * r, circle.getPerimeter(), 1e-6);
        circle.refreshUi(); // as a settings change does
        idle();
        assertEquals(circle.getStrokeWidth(), circle.polygon.getStrokeWidth(), 0); // its outline is the polygon's stroke

        // Builds a new instance from the stored rows by id; its radius, area and perimeter must
        // match the drawn circle.
        AwesomePolygon loaded = AwesomePolygon.getPolygonFromDB(app, circle.getId(), -1);
        idle();
        assertEquals(r, loaded.getRadius(), 1e-6);
        assertEquals(Math.PI * r * r, loaded.area, 1e-3);
        assertEquals(2 * Math.PI * r, loaded.getPerimeter(), 1e-6);
    }

    @Test
    public void pointsKeepTheirOrderAndIndexesAfterInsertAndRemove() {
        // Five points along the equator at 0.002° steps, then one 0.002° north of the last.
        AwesomePolygon poly = draw(main, 0, 0, 0, 0.002, 0, 0.004, 0, 0.006, 0, 0.008, 0.002, 0.008);
        // The new point goes in before the one passed, between longitudes 0.002 and 0.004;
        // removing points.get(1) then drops 0.002, leaving the longitudes listed below.
        poly.insertPoint(new LatLng(0, 0.003), poly.points.get(2)); // as the insert operation does
        idle();
        poly.removePoint(poly.points.get(1));
        idle();
        double[] lngs = {0, 0.003, 0.004, 0.006, 0.008, 0.008};
        for (int i = 0; i < lngs.length; i++) {
            // Indexes, point objects and getPoints positions must all agree after both edits.
            assertEquals(i, poly.points.get(i).index);
            assertEquals(lngs[i], poly.points.get(i).longitude, 0);
            assertEquals(lngs[i], poly.points.getPoints().get(i).longitude, 0);
        }
        // Each label gives the distance from the previous point: 0.003° is 333.96 m and 0.001° is
        // 111.32 m on this radius.
        assertEquals("333.96 m", poly.points.get(1).distanceLabel.getTitle());
        assertEquals("111.32 m", poly.points.get(2).distanceLabel.getTitle());

        // Stored point rows, in the order the provider returns them, must carry the renumbered
        // indexes and the same longitudes.
        Cursor c = app.getContentResolver().query(AwesomeTables.Polygons.getPointsUri(poly.getId()),
                AwesomeTables.STAR, null, null, null);
        assertEquals(lngs.length, c.getCount());
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(i, c.getInt(AwesomeTables.Points.INDEX_INDEX));
            assertEquals(lngs[i], c.getDouble(AwesomeTables.Points.INDEX_LONG), 0);
        }
        c.close();
        // Reloading rebuilds the outline from the stored points; a positive area shows they still
        // form a polygon.
        AwesomePolygon loaded = AwesomePolygon.getPolygonFromDB(app, poly.getId(), -1);
        idle();
        for (int i = 0; i < lngs.length; i++) {
            assertEquals(lngs[i], loaded.points.getPoints().get(i).longitude, 0);
        }
        assertTrue(loaded.area > 0);
    }

    @Test
    public void aMovedShapeIsStillSaved() {
        // A locked triangle whose first point is then moved 0.001° north, with the move
        // operation's last flag true.
        AwesomePolygon poly = draw(main, 0, 0, 0, 0.01, 0.01, 0.01);
        lock(poly);
        AwesomePoint pin = poly.points.get(0);
        poly.move(pin, pin.getPosition(), new LatLng(0.001, 0), true); // the move operation on a locked shape
        idle();
        // setTitle after the move must reach the stored row, which the query reads back by the
        // polygon's id.
        poly.setTitle("Barn");
        Cursor c = app.getContentResolver().query(AwesomeTables.Polygons.getContentUri(poly.getId()),
                AwesomeTables.STAR, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Barn", c.getString(AwesomeTables.Polygons.INDEX_TITLE));
        c.close();
    }

    @Test
    public void rectangleDrawnAgainKeepsOneClosingPoint() {
        AwesomePolygon rect = new AwesomePolygon(AwesomePolygon.SHAPE_RECTANGLE, -2);
        app.mGeometries.add(rect);
        app.mCurrentPolygon = rect;
        // Four corners; the count of 5 asserted below includes one closing point equal to the
        // first corner.
        rect.setRectanglePoints(new LatLng(0, 0), new LatLng(0, 0.01), new LatLng(0.01, 0.01), new LatLng(0.01, 0));
        idle();
        LatLng first = new LatLng(-0.01, 0);
        // Redrawing with a new first corner must move the closing point to it instead of adding
        // another, so the count stays 5.
        rect.setRectanglePoints(first, new LatLng(0, 0.01), new LatLng(0.01, 0.01), new LatLng(0.01, 0));
        idle();
        assertEquals(5, rect.getPointsCount());
        assertEquals(first, rect.getLastPoint().getPosition());
    }

    @Test
    public void simulatedCreationDropsEveryPoint() {
        AwesomePolygon poly = AwesomePolygon.simulatePolygonCreation(10, null,
                new LatLng(0, 0), new LatLng(0, 0.01), new LatLng(0.01, 0.01));
        // The main looper runs for 100 ms of its clock so delayed work posted by the creation runs
        // before counting.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(3, poly.getPointsCount());
    }

    @Test
    public void bufferIsAsWideEastWestAsNorthSouthAwayFromTheEquator() {
        // A cell of 0.002° longitude by 0.001° latitude at 60°N. There a degree of longitude spans
        // about half the metres of a degree of latitude, so equal offsets in degrees would miss
        // the east check.
        AwesomePolygon poly = draw(main, 60, 0, 60, 0.002, 60.001, 0.002, 60.001, 0);
        lock(poly);
        poly.createBuffer(10); // the buffer dialog's "create"
        idle();
        // The buffer is read as the second polygon in the geometries, after the locked source.
        AwesomePolygon band = app.mGeometries.getPolygons().get(1);
        // Starting at the lowest possible latitude and longitude lets any band point raise them.
        double north = -90, east = -180;
        for (LatLng p : band.getPoints()) {
            north = Math.max(north, p.latitude);
            east = Math.max(east, p.longitude);
        }
        // North reach is measured from the source's north edge and east reach from its east edge,
        // each 10 m within 0.5 m.
        assertEquals(10, SphericalUtil.computeDistanceBetween(new LatLng(60.001, 0), new LatLng(north, 0)), 0.5);
        assertEquals(10, SphericalUtil.computeDistanceBetween(new LatLng(60, 0.002), new LatLng(60, east)), 0.5);
    }
}
