/*
 * Robolectric tests that drive the main screen's crosshair operations, the slide-me menu, the
 * toolbar buttons, the info window and GPS tracking as a user would. They check shape geometry,
 * areas, rows in the content provider and the texts shown. Every position comes from at(), as
 * metre offsets from ORIGIN, so expected areas are simple products; for example, the triangle from
 * drawTriangle has legs of 100 m, so 100 × 100 / 2 = 5000 m². start launches the screen before
 * each test, and resetParse stops the server and resets Parse afterwards. Each helper idles the
 * main looper after acting, so handlers and dialogs are done before the assertions run.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MapWrapperLayout;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The crosshair operations and toolbar buttons of the main screen, driven as a user does (see StartApp). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenOperationsTest {
    /**
     * Base of every position built by at().
     */
    private static final LatLng ORIGIN = new LatLng(48.137, 11.575);
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    /**
     * Every test begins on a freshly launched main screen with permissions granted and a local
     * maps server running.
     */
    @Before public void start() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        ScreenSteps.grantPermissions(app);
        main = StartApp.launch(app);
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /** The place north and east of ORIGIN by the given metres. */
    private static LatLng at(double north, double east) {
        // Moves north first (bearing 0), then east (bearing 90) from the point reached. For
        // example, at(100, 100) is 100 m north and then 100 m east.
        return SphericalUtil.computeOffset(SphericalUtil.computeOffset(ORIGIN, north, 0), east, 90);
    }

    private void moveTo(LatLng position) {
        // Zoom is fixed at 17; idling lets the camera change reach the screen before the crosshair
        // is read or tapped.
        app.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
        ShadowLooper.idleMainLooper();
    }

    /** Brings the place under the crosshair and taps the crosshair. */
    private void tap(LatLng position) {
        moveTo(position);
        View crosshair = main.findViewById(R.id.crosshair_rl);
        long now = SystemClock.uptimeMillis();
        // The view's centre in its local coordinates; the down and the up are 50 ms apart and land
        // on the same spot.
        float x = crosshair.getWidth() / 2f, y = crosshair.getHeight() / 2f;
        crosshair.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        crosshair.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private void click(int viewId) {
        main.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The button of the dialog last shown. */
    private void press(int textId) {
        // Finds the button by its label in the last shown dialog, so the textId must match the
        // text on the button.
        ScreenSteps.press(ScreenSteps.shownDialog(), main.getString(textId));
    }

    private EditText dialogField(int id) {
        // Reads from the latest dialog, so it must be called while the dialog holding the field is
        // the newest one.
        return (EditText) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String shown(int textViewId) {
        return ((TextView) main.findViewById(textViewId)).getText().toString();
    }

    private static double metres(LatLng a, LatLng b) {
        // Distances in metres on the sphere; the tests compare positions with tolerances of 0.01
        // to 1.5 m.
        return SphericalUtil.computeDistanceBetween(a, b);
    }

    /** A triangle A (origin), B (100 m east), C (100 m north of B): 5000 m². */
    private AwesomePolygon drawTriangle() {
        tap(at(0, 0));
        tap(at(0, 100));
        tap(at(100, 100));
        return app.mCurrentPolygon;
    }

    private AwesomePolygon lockedTriangle(String title) {
        // Locking goes through the toolbar button and the title dialog, leaving the shape closed
        // and no current polygon.
        AwesomePolygon poly = drawTriangle();
        click(R.id.menu_lock_polygon);
        dialogField(R.id.polygon_dialog_et).setText(title);
        press(R.string.lock);
        return poly;
    }

    private boolean shownOnScreen(int textId) {
        // Joins every shown text into one string, so a message inside a longer label still
        // matches.
        return StartApp.shownTexts(main.getWindow().getDecorView(), new ArrayList<String>()).toString().contains(main.getString(textId));
    }

    private boolean storedPolygon(AwesomePolygon poly) {
        // The row count through the polygon's own content URI is 1 only while the shape is stored;
        // try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(AwesomeTables.Polygons.getContentUri(poly.getId()), null, null, null, null)) {
            return c.getCount() == 1;
        }
    }

    /** Drags the slide-me button, as opens the operations menu, and taps the operation or button there. */
    private void chooseInMagicMenu(int itemId) {
        // Dragging the slide-me button opens the popup; the assertion fails early if it did not
        // open.
        ScreenSteps.drag(main.findViewById(R.id.slideme_rl));
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(itemId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A fix of the device's GPS, the time going on by a second first. */
    private void fix(LatLng position) {
        // Advancing one second first gives each fix a later time; for example, thirteen fixes span
        // thirteen seconds, which the time-based tracking test counts on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        // Wall time and elapsed realtime are both stamped from the clocks at this moment, so the
        // fix is as new as the simulated time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private void touch(View view, long holdMillis) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for holdMillis between down and up lets delayed callbacks of a long press fire;
        // 1000 ms holds, 50 ms taps.
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private boolean shownInDialog(int textId) {
        Dialog dialog = ScreenSteps.shownDialog();
        // No dialog may be shown at all, so null counts as not shown.
        return dialog != null && ScreenSteps.text(dialog.getWindow().getDecorView(), main.getString(textId)) != null;
    }

    private int storedPoints(AwesomePolygon poly) {
        try (Cursor c = app.getContentResolver().query(AwesomeTables.Points.CONTENT_URI, null, "polygon_id=?",
                new String[] {"" + poly.getId()}, null)) {
            return c.getCount();
        }
    }

    private View infoWindow() throws Exception {
        // The info window view is private in MapWrapperLayout, so reflection reads it by the field
        // name mInfoWindow, which must stay in step with that class.
        Field windowField = MapWrapperLayout.class.getDeclaredField("mInfoWindow");
        windowField.setAccessible(true);
        return (View) windowField.get(main.mapWrapperLayout);
    }

    /** A touch on the button of the info window shown: the map wrapper hands a touch on the drawn window to the window's view. */
    private void pressInInfoWindow(int buttonId) throws Exception {
        View window = infoWindow(), button = window.findViewById(buttonId);
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        // Adds each view's left and top up to the window, turning the button's centre into window
        // coordinates. For example, a 40 px button at left 20 in a row at left 10 gives x = 20 +
        // 20 + 10 = 50.
        for (View v = button; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test public void theCrosshairCentreIsTheMapPositionBroughtUnderIt() {
        moveTo(at(30, 40));
        // The crosshair centre must match the camera target within 1.5 m.
        assertEquals(0, metres(main.getCrosshairCenter(), at(30, 40)), 1.5);
    }

    @Test public void circleFromCentreAndRadiusTapsHasAreaPiRSquaredAndIsOfferedForLocking() {
        main.setCrosshairOperation(Constants.CrosshairOp.OP_SHAPE_CIRCLE);
        tap(at(0, 0));
        // The first tap sets the centre, and the second, 50 m east, sets the radius.
        tap(at(0, 50));
        AwesomePolygon circle = app.mCurrentPolygon;
        assertEquals(AwesomePolygon.SHAPE_CIRCLE, circle.getShape());
        assertEquals(50, circle.getRadius(), 1);
        // π × 50² ≈ 7854 m², within 100 m² of the drawn circle's area.
        assertEquals(Math.PI * 50 * 50, circle.area, 100);
        assertEquals(app.getAreaString(circle.area), shown(R.id.info_top_area_tv));
        // After the radius tap, a lock dialog is offered; locking clears the current polygon.
        press(R.string.lock);
        assertTrue(circle.isLocked);
        assertNull(app.mCurrentPolygon);
        // Only two points are stored for a circle: its centre and its radius point.
        assertEquals(2, storedPoints(circle)); // centre and radius point
    }

    @Test public void rectangleFromTwoCornersAndTheFarSideHasFourCornersAndSideTimesSide() {
        main.setCrosshairOperation(Constants.CrosshairOp.OP_SHAPE_RECTANGLE);
        tap(at(0, 0));
        tap(at(0, 100));
        // Only moving the camera to the far side already shows the preview rectangle: 100 m × 100
        // m = 10000 m², with a closing fifth point equal to the first.
        moveTo(at(100, 100));
        AwesomePolygon rectangle = app.mCurrentPolygon;
        assertEquals(AwesomePolygon.SHAPE_RECTANGLE, rectangle.getShape());
        // four corners, closed by a fifth point on the first
        assertEquals(5, rectangle.getPointsCount());
        assertEquals(0, metres(rectangle.getFirstPoint().getPosition(), rectangle.getLastPoint().getPosition()), 0.01);
        assertEquals(10000, rectangle.area, 100);
        // The tap on the far side fixes the rectangle and brings up the lock dialog.
        tap(at(100, 100));
        press(R.string.lock);
        assertTrue(rectangle.isLocked);
        assertEquals(5, storedPoints(rectangle));
    }

    @Test public void inSpotModeATapCreatesANamedSpotAtTheCrosshair() {
        click(R.id.menu_crosshair_mode);
        // The first press switches to line mode and the second to spot mode, as the line-mode test
        // shows.
        click(R.id.menu_crosshair_mode);
        press(R.string.ok); // the one-time spot explanation
        tap(at(20, 20));
        dialogField(R.id.title_et).setText("Well");
        press(R.string.create);
        List<Spot> spots = app.mGeometries.getSpots();
        assertEquals(1, spots.size());
        assertEquals("Well", spots.get(0).name);
        assertEquals(0, metres(spots.get(0).getPosition(), at(20, 20)), 1.5);
        assertEquals(1, AwesomeTables.getTableRowCount(app, AwesomeTables.Spots.NAME));
        // move works on spots too
        chooseInMagicMenu(R.id.cop_move);
        // at(22, 18) is about 2.8 m from the spot, so it selects it, and the next tap puts it at
        // the new place.
        tap(at(22, 18));
        tap(at(80, 20));
        assertEquals(0, metres(spots.get(0).getPosition(), at(80, 20)), 1.5);
    }

    @Test public void moveSelectsTheNearestPointAndPutsItAtTheSecondTap() {
        AwesomePolygon poly = drawTriangle();
        assertEquals(5000, poly.area, 50);
        main.setCrosshairOperation(Constants.CrosshairOp.OP_MOVE);
        // at(3, 97) is about 4.2 m from B at(0, 100), so B is selected. Moving it to at(0, 200)
        // doubles the base: 200 × 100 / 2 = 10000 m².
        tap(at(3, 97));
        tap(at(0, 200));
        assertEquals(3, poly.getPointsCount());
        assertEquals(0, metres(poly.points.get(1).getPosition(), at(0, 200)), 1.5);
        assertEquals(10000, poly.area, 100);
    }

    @Test public void insertPutsTheNewPointBetweenTheTwoSelectedNeighbours() {
        AwesomePolygon poly = drawTriangle();
        main.setCrosshairOperation(Constants.CrosshairOp.OP_INSERT);
        tap(at(2, 2));
        tap(at(2, 98));
        // The first two taps pick A and B, and the new point goes between them. Adding triangle A,
        // new point, B (100 × 50 / 2 = 2500) to 5000 gives 7500 m².
        tap(at(-50, 50));
        assertEquals(4, poly.getPointsCount());
        assertEquals(0, metres(poly.points.get(1).getPosition(), at(-50, 50)), 1.5);
        assertEquals(7500, poly.area, 100);
        assertEquals(4, storedPoints(poly));
    }

    @Test public void removeTakesTheNearestPointAwayAndWithoutPointsShowsAnError() {
        AwesomePolygon poly = drawTriangle();
        main.setCrosshairOperation(Constants.CrosshairOp.OP_DELETE);
        // The nearest point is C, so only A and B remain, with no area; the two taps that follow
        // remove those too.
        tap(at(97, 103));
        assertEquals(2, poly.getPointsCount());
        assertEquals(0, poly.area, 0.001);
        assertEquals(2, storedPoints(poly));
        tap(at(0, 0));
        tap(at(0, 100));
        assertEquals(0, poly.getPointsCount());
        tap(at(0, 100));
        // With no point left, remove shows a message instead.
        assertTrue(shownOnScreen(R.string.no_points_to_remove));
    }

    @Test public void lockButtonClosesTheShapeAndShowsItsTitleLabelWithTheArea() {
        AwesomePolygon poly = lockedTriangle("Barn");
        assertTrue(poly.isLocked);
        assertTrue(poly.isClosed());
        // A closed shape repeats its first point at the end, so the triangle has four points.
        assertEquals(4, poly.getPointsCount());
        assertNull(app.mCurrentPolygon);
        String label = poly.titleLabel.getTitle();
        // The title label starts with the title, a line break and the area text.
        assertTrue(label, label.startsWith("Barn\n" + app.getAreaString(poly.area)));
        assertEquals(5000, poly.area, 50);
        // the next tap starts a new shape
        tap(at(300, 300));
        assertEquals(2, app.mGeometries.getPolygons().size());
        assertEquals(1, app.mCurrentPolygon.getPointsCount());
    }

    @Test public void undoAndRedoButtonsTakeTheLastPointAwayAndBringItBack() {
        AwesomePolygon poly = drawTriangle();
        // Kept to prove that redo restores the same area text as before the undo.
        String area = shown(R.id.info_top_area_tv);
        click(R.id.menu_undo);
        assertEquals(2, poly.getPointsCount());
        assertEquals(2, storedPoints(poly));
        assertEquals(app.getAreaString(0.0), shown(R.id.info_top_area_tv));
        click(R.id.menu_redo);
        assertEquals(3, poly.getPointsCount());
        assertEquals(3, storedPoints(poly));
        assertEquals(0, metres(poly.getLastPoint().getPosition(), at(100, 100)), 1.5);
        assertEquals(area, shown(R.id.info_top_area_tv));
        // nothing more to redo; after an undo, a new point drops what was undone
        click(R.id.menu_redo);
        assertEquals(3, poly.getPointsCount());
        click(R.id.menu_undo);
        // A new point after an undo clears what could be redone, so the following redo leaves the
        // new point last.
        tap(at(50, 0));
        click(R.id.menu_redo);
        assertEquals(3, poly.getPointsCount());
        assertEquals(0, metres(poly.getLastPoint().getPosition(), at(50, 0)), 1.5);
    }

    @Test public void splitFromTheMagicMenuCutsTheShapeAlongTwoChosenPointsIntoTwoHalves() {
        // A 200 m × 100 m rectangle with six corners: 20000 m².
        LatLng[] corners = {at(0, 0), at(0, 100), at(0, 200), at(100, 200), at(100, 100), at(100, 0)};
        for (LatLng corner : corners) tap(corner);
        AwesomePolygon poly = app.mCurrentPolygon;
        assertEquals(20000, poly.area, 200);
        chooseInMagicMenu(R.id.slideme_split);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        tap(corners[0]);
        // Cutting from A to D (100 north, 200 east) gives A, B, C, D and D, E, F, A, each 200 ×
        // 100 / 2 = 10000 m².
        tap(corners[3]);
        // Runs the split's AsyncTask work inline, so both halves exist when the confirmation press
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the split's background work, at once
        press(R.string.yes);
        assertEquals(2, app.mGeometries.getPolygons().size());
        for (AwesomePolygon half : app.mGeometries.getPolygons()) {
            assertTrue(half.isLocked);
            assertEquals(10000, half.area, 100);
            // Each half is titled "Polygon-", a number, "-" and then 1 or 2.
            assertTrue(half.title, half.title.matches("Polygon-\\d+-[12]"));
            assertTrue(half.polygon.isVisible());
            try (Cursor c = app.getContentResolver().query(AwesomeTables.Polygons.getContentUri(half.getId()), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(10000, c.getDouble(AwesomeTables.Polygons.INDEX_TOTAL_AREA), 100);
            }
        }
        // The info box shows the sum of both halves, added as BigDecimal before formatting.
        assertTrue(shown(R.id.info_top_area_tv).endsWith(main.getString(R.string.area_sum) + " " + app.getAreaString(
                new BigDecimal(app.mGeometries.getPolygons().get(0).area).add(new BigDecimal(app.mGeometries.getPolygons().get(1).area)))));
    }

    @Test public void splitOnANeighbourOfTheFirstPointSaysSoAndTheNextTapOnAFarPointSplitsThere() {
        LatLng[] corners = {at(0, 0), at(0, 100), at(0, 200), at(100, 200), at(100, 100), at(100, 0)};
        for (LatLng corner : corners) tap(corner);
        main.onStartSplitOp();
        tap(corners[0]);
        moveTo(corners[3]);
        // B is a neighbour of A, so the cut is refused with a message and no confirmation.
        tap(corners[1]);
        assertTrue(shownOnScreen(R.string.split_poly_consecutive_points));
        assertFalse(shownInDialog(R.string.split_polygon_confirm));
        // A second tap, on E, is accepted. The halves are A, E, F (100 × 100 / 2 = 5000 m²) and A
        // to E through B, C, D (15000 m²).
        tap(corners[4]);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        press(R.string.yes);
        List<AwesomePolygon> halves = app.mGeometries.getPolygons();
        assertEquals(2, halves.size());
        assertEquals(5000, Math.min(halves.get(0).area, halves.get(1).area), 100); // A, E, F
        assertEquals(15000, Math.max(halves.get(0).area, halves.get(1).area), 150);
    }

    @Test public void pinInfoOnALockedShapeShowsItsMeasuresAndItsBufferButtonMakesABufferTheGivenDistanceOut() throws Exception {
        AwesomePolygon poly = lockedTriangle("Barn");
        main.setCrosshairOperation(Constants.CrosshairOp.OP_INFO);
        // In the info operation, a tap on the title label opens the info window of that label's
        // marker.
        tap(poly.titleLabel.getPosition());
        Marker marker = app.mMap.infoWindowMarker();
        assertEquals(poly.titleLabel, app.getMarkerWrapper(marker));
        View window = infoWindow();
        String text = ((TextView) window.findViewById(R.id.info_window_text_tv)).getText().toString();
        assertTrue(text, text.contains(app.getAreaString(poly.area)));
        // The map wrapper draws the info window, so the button is reached by a touch on the
        // window's view.
        pressInInfoWindow(R.id.info_window_buffer_btn);
        dialogField(R.id.buffer_distance_et).setText("10");
        press(R.string.create);
        assertEquals(2, app.mGeometries.getPolygons().size());
        AwesomePolygon band = app.mGeometries.getPolygons().get(1);
        assertEquals("Barn-buffer", band.title);
        // a round-joined band 10 m out: its northmost point lies 10 m north of the shape's (C, the third point)
        double north = -90;
        for (LatLng p : band.getPoints()) north = Math.max(north, p.latitude);
        // Keeps the band's largest latitude and compares it with C's latitude, both at longitude
        // 0, so only the north-south gap of 10 m counts.
        assertEquals(10, metres(new LatLng(north, 0), new LatLng(poly.getPoints().get(2).latitude, 0)), 0.5);
    }

    @Test public void theBufferOfALockedCircleIsACircleTheGivenDistanceWider() throws Exception {
        main.setCrosshairOperation(Constants.CrosshairOp.OP_SHAPE_CIRCLE);
        tap(at(0, 0));
        tap(at(0, 50));
        AwesomePolygon circle = app.mCurrentPolygon;
        press(R.string.lock);
        main.setCrosshairOperation(Constants.CrosshairOp.OP_INFO);
        tap(circle.titleLabel.getPosition());
        pressInInfoWindow(R.id.info_window_buffer_btn);
        dialogField(R.id.buffer_distance_et).setText("15");
        press(R.string.create);
        AwesomePolygon band = app.mGeometries.getPolygons().get(1);
        assertEquals(AwesomePolygon.SHAPE_CIRCLE, band.getShape());
        // The buffer of a circle stays a circle with the same centre, and its radius grows from 50
        // to 50 + 15 = 65 m.
        assertEquals(65, band.getRadius(), 0.5);
        assertEquals(0, metres(band.getCircleCenter(), at(0, 0)), 0.5);
    }

    @Test public void clearMapEmptiesTheMapTheStoreAndTheInfoBox() {
        drawTriangle();
        click(R.id.menu_clear_pins);
        press(R.string.yes);
        assertFalse(app.hasPolygons());
        assertNull(app.mCurrentPolygon);
        // Clearing removes every point row and every polygon row.
        assertEquals(0, AwesomeTables.getTableRowCount(app, AwesomeTables.Points.NAME));
        assertEquals(0, AwesomeTables.getTableRowCount(app, AwesomeTables.Polygons.NAME));
        assertEquals(View.GONE, main.findViewById(R.id.info_top_rl).getVisibility());
    }

    @Test public void imperialUnitsChosenInTheSettingsShowInTheInfoBox() {
        drawTriangle();
        assertTrue(shown(R.id.info_top_area_tv), shown(R.id.info_top_area_tv).endsWith(" m²"));
        click(R.id.btn_imperial);
        // The area of about 5000 m², shown in square feet (1 m² ≈ 10.764 sq ft).
        assertEquals("53,819 sq ft", shown(R.id.info_top_area_tv));
    }

    @Test public void switchingFromAddToCircleOnAnOpenShapeAsksToLockItAndCancelGoesOnAdding() {
        tap(at(0, 0));
        tap(at(0, 100));
        AwesomePolygon poly = app.mCurrentPolygon;
        chooseInMagicMenu(R.id.cop_circle);
        // An open shape with points makes the operation change ask first, with the lock dialog's
        // title field.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.polygon_dialog_et) != null);
        press(R.string.cancel);
        tap(at(100, 100));
        // Cancel keeps the same open polygon in add mode, so the next tap closes the triangle.
        assertEquals(poly, app.mCurrentPolygon);
        assertEquals(AwesomePolygon.SHAPE_POLYGON, poly.getShape());
        assertEquals(3, poly.getPointsCount());
        assertEquals(5000, poly.area, 50);
    }

    @Test public void movingAPointOfALockedShapeShiftsTheWholeShape() {
        AwesomePolygon poly = lockedTriangle("Barn");
        List<LatLng> before = new ArrayList<>(poly.getPoints());
        main.setCrosshairOperation(Constants.CrosshairOp.OP_MOVE);
        // at(2, 2) selects A of the locked shape, and at(0, 50) is where it goes. Every point of a
        // locked shape moves by the same 50 m east.
        tap(at(2, 2));
        tap(at(0, 50));
        for (int i = 0; i < before.size(); i++) {
            LatLng shifted = SphericalUtil.computeOffset(before.get(i), 50, 90);
            assertEquals("point " + i, 0, metres(poly.getPoints().get(i), shifted), 1.5);
        }
        assertEquals(5000, poly.area, 50);
        assertTrue(poly.isLocked);
    }

    @Test public void aShapeLockedInsideAnotherBecomesAHoleOnYesAndTheTotalsLeaveItOut() {
        // A 200 m × 200 m field: 40000 m².
        for (LatLng corner : new LatLng[] {at(0, 0), at(0, 200), at(200, 200), at(200, 0)}) tap(corner);
        AwesomePolygon field = app.mCurrentPolygon;
        click(R.id.menu_lock_polygon);
        press(R.string.lock);
        for (LatLng corner : new LatLng[] {at(50, 50), at(50, 100), at(100, 100), at(100, 50)}) tap(corner);
        AwesomePolygon pond = app.mCurrentPolygon;
        click(R.id.menu_lock_polygon);
        press(R.string.lock);
        // The 50 m × 50 m pond lies inside the field, so locking it asks whether it is a hole. Yes
        // leaves the field at 40000 − 2500 = 37500 m².
        press(R.string.yes); // make it a hole of the field
        assertTrue(pond.isHole());
        assertEquals("Hole-2", pond.title);
        assertEquals(40000 - 2500, field.area, 400);
        // The total leaves the hole out and shows only the field's area.
        assertEquals(main.getString(R.string.area_sum) + " " + app.getAreaString(new BigDecimal(field.area)),
                shown(R.id.info_top_area_tv));
    }

    @Test public void removeOnTheTitleLabelOfALockedShapeRemovesTheShapeAfterYesAndUndoBringsItBack() {
        AwesomePolygon barn = lockedTriangle("Barn");
        tap(at(500, 500)); // an open shape, which remove needs
        main.setCrosshairOperation(Constants.CrosshairOp.OP_DELETE);
        // In remove mode, a tap on the title label of a locked shape asks whether to remove the
        // whole shape.
        tap(barn.titleLabel.getPosition());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        press(R.string.yes);
        assertFalse(app.mGeometries.getPolygons().contains(barn));
        assertFalse(storedPolygon(barn));
        // its points stay stored, so undo brings the whole shape back
        click(R.id.menu_undo);
        AwesomePolygon back = app.getPolygonById(barn.getId());
        assertEquals("Barn", back.title);
        assertEquals(4, back.getPointsCount());
        assertEquals(5000, back.area, 50);
        assertTrue(storedPolygon(barn));
    }

    @Test public void undoPutsARemovedPointBackInItsPlaceAndAMovedPointBackWhereItWas() {
        AwesomePolygon poly = drawTriangle();
        main.setCrosshairOperation(Constants.CrosshairOp.OP_DELETE);
        tap(at(0, 100));
        assertEquals(2, poly.getPointsCount());
        click(R.id.menu_undo);
        assertEquals(3, poly.getPointsCount());
        // The removed B returns at index 1, between A and C, rather than at the end.
        assertEquals(0, metres(poly.getPoints().get(1), at(0, 100)), 1.5);
        assertEquals(5000, poly.area, 50);
        main.setCrosshairOperation(Constants.CrosshairOp.OP_MOVE);
        tap(at(100, 100));
        tap(at(300, 100));
        // Moving C to 300 m north triples the height: 100 × 300 / 2 = 15000 m².
        assertEquals(15000, poly.area, 150);
        click(R.id.menu_undo);
        assertEquals(0, metres(poly.getPoints().get(2), at(100, 100)), 1.5);
        assertEquals(5000, poly.area, 50);
    }

    @Test public void insertAndSplitWithTooFewPointsSayWhyAndChangeNothing() {
        tap(at(0, 0));
        main.setCrosshairOperation(Constants.CrosshairOp.OP_INSERT);
        tap(at(0, 50));
        assertTrue(shownOnScreen(R.string.cannot_insert_point));
        // With only one point, both insert and split refuse with a message, and the shape keeps
        // its single point.
        main.onStartSplitOp();
        tap(at(0, 50));
        assertTrue(shownOnScreen(R.string.split_poly_min_points));
        assertEquals(1, app.mCurrentPolygon.getPointsCount());
    }

    @Test public void lineModeHidesTheSurfaceOfTheShapeAndSpotModeShowsItAgain() {
        AwesomePolygon poly = drawTriangle();
        assertTrue(poly.polygon.isVisible());
        click(R.id.menu_crosshair_mode);
        // Line mode keeps the points but hides the filled surface.
        assertTrue(poly.noSurface);
        assertFalse(poly.polygon.isVisible());
        click(R.id.menu_crosshair_mode);
        press(R.string.ok); // the one-time spot explanation
        assertFalse(poly.noSurface);
        assertTrue(poly.polygon.isVisible());
    }

    @Test public void sideToolbarTogglesHideAndShowTheShapesAndTheCrosshair() {
        AwesomePolygon poly = lockedTriangle("Barn");
        click(R.id.toolbar_show_polygons_ib);
        assertFalse(poly.polygon.isVisible());
        // The choice is stored in preferences under "show-polygons" and "show-crosshair".
        assertFalse(app.privatePrefs.getBoolean("show-polygons", true));
        click(R.id.toolbar_show_polygons_ib);
        assertTrue(poly.polygon.isVisible());
        click(R.id.toolbar_show_crosshair_ib);
        assertEquals(View.GONE, main.findViewById(R.id.crosshair_rl).getVisibility());
        assertFalse(app.privatePrefs.getBoolean("show-crosshair", true));
    }

    @Test public void compassTurnsTheMapBackToNorth() {
        // Tilt 30° and bearing 75°, so the compass has both to undo.
        app.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ORIGIN, 17, 30, 75)));
        ShadowLooper.idleMainLooper();
        click(R.id.compass_iv);
        // Delayed tasks run too, so the camera animation ends before its position is read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        CameraPosition camera = app.mMap.getCameraPosition();
        assertEquals(0, camera.bearing, 0.001);
        assertEquals(0, camera.tilt, 0.001);
        assertEquals(0, metres(camera.target, ORIGIN), 0.5);
    }

    @Test public void snapshotButtonSavesAPictureOfTheMap() throws Exception {
        drawTriangle();
        File dir = new File(Constants.Dirs.getSnapshotDir(app.appNameEng));
        click(R.id.menu_snapshot);
        ScreenSteps.waitFor(() -> shownOnScreen(R.string.snapshot_saved));
        assertEquals(1, dir.list().length);
        Bitmap picture = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map_fragment).getView();
        // The saved picture has the map view's exact size.
        assertEquals(map.getWidth(), picture.getWidth());
        assertEquals(map.getHeight(), picture.getHeight());
    }

    /** The device's media store, which scans a file and gives its content address (a file URI here). */
    public static class MediaStoreScan extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test public void snapshotGalleryOpensTheNewerOfTwoSnapshots() throws Exception {
        Robolectric.setupContentProvider(MediaStoreScan.class, "media");
        File dir = new File(Constants.Dirs.getSnapshotDir(app.appNameEng));
        click(R.id.menu_snapshot);
        // Waits until the first file exists and remembers it, so the second snapshot is the newer
        // one.
        ScreenSteps.waitFor(() -> dir.exists() && dir.list().length == 1);
        File older = dir.listFiles()[0];
        click(R.id.menu_snapshot);
        ScreenSteps.waitFor(() -> dir.list().length == 2);
        ScreenSteps.drawerItem(main, R.id.menu_snapshot_gellery);
        Intent[] view = new Intent[1];
        ScreenSteps.waitFor(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(older.getParentFile(), new File(view[0].getData().getPath()).getParentFile());
        // The opened file is in the same folder but is not the older snapshot, so it is the newer
        // one.
        assertNotEquals(Uri.fromFile(older), view[0].getData());
    }

    @Test public void trackModeByDistanceAddsAFixOnlyWhenFarEnoughFromTheLastPointAndAllowsOnlyAdding() {
        chooseInMagicMenu(R.id.menu_track_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.track_mode_distance_rb).performClick();
        dialogField(R.id.track_mode_value_et).setText("5");
        // Distance tracking with a 5 m step.
        press(R.string.track_mode_enable);
        View trackButton = main.findViewById(R.id.track_mode_btn);
        assertEquals(View.VISIBLE, trackButton.getVisibility());
        // The tap on the track button starts recording the fixes that follow.
        touch(trackButton, 50);
        fix(at(0, 0));
        fix(at(0, 3));
        fix(at(0, 6));
        fix(at(0, 12));
        AwesomePolygon track = app.mCurrentPolygon;
        // Fixes 0, 3, 6 and 12 m east: 3 is under 5 m from 0 and is skipped, while 6 and 12 are
        // each 6 m from the last kept point. That leaves three points.
        assertEquals(3, track.getPointsCount());
        assertEquals(0, metres(track.getLastPoint().getPosition(), at(0, 12)), 0.01);
        chooseInMagicMenu(R.id.cop_move);
        // While tracking, only adding is allowed, so move is refused with a message.
        assertTrue(shownOnScreen(R.string.track_mode_only_add));
        touch(trackButton, 50); // stop
        // After the stop, no fix is added.
        fix(at(0, 30));
        assertEquals(3, track.getPointsCount());
    }

    @Test public void trackModeByTimeAddsAFixEveryGivenSeconds() {
        chooseInMagicMenu(R.id.menu_track_btn);
        // The distance button is not pressed here, so the value is an interval of 2 seconds.
        dialogField(R.id.track_mode_value_et).setText("2");
        press(R.string.track_mode_enable);
        touch(main.findViewById(R.id.track_mode_btn), 50);
        for (int s = 1; s <= 13; s++) fix(at(0, 10 * s));
        // Thirteen fixes, one second apart, at a 2 s interval give six points.
        assertEquals(6, app.mCurrentPolygon.getPointsCount());
    }

    @Test public void longPressOnTheSlideMeButtonAddsAPointAtTheDevicesLocation() {
        fix(at(40, 40));
        // A 1000 ms hold on the slide-me button adds a point at the last GPS fix, rather than
        // dragging open the menu.
        touch(main.findViewById(R.id.slideme_rl), 1000);
        assertEquals(1, app.mCurrentPolygon.getPointsCount());
        assertEquals(0, metres(app.mCurrentPolygon.getFirstPoint().getPosition(), at(40, 40)), 0.01);
    }

    @Test public void typedLatLngSearchMovesTheMapThereAndOutOfRangeSaysSo() {
        click(R.id.menu_search);
        EditText search = (EditText) main.findViewById(R.id.toolbar_et_search);
        search.setText("48.2, 11.6");
        // The search takes "latitude, longitude" from the field when the search action is sent.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(0, metres(app.mMap.getCameraPosition().target, new LatLng(48.2, 11.6)), 0.5);
        click(R.id.menu_search);
        // 87 as a latitude is out of range, so the map stays put and a message is shown.
        search.setText("87, 11.6");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertTrue(shownOnScreen(R.string.invalid_search_latlng));
    }

    @Test public void statsFromTheDrawerShowTheCountsAndTheSkillLevel() {
        // the counts are kept on the Parse user, whom no server signs in here
        ScreenSteps.drawerItem(main, R.id.menu_stats);
        View stats = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("You have measured 0 polygons with 0 points.",
                ((TextView) stats.findViewById(R.id.stats_info)).getText().toString());
        assertEquals("Beginner", ((TextView) stats.findViewById(R.id.skill_level)).getText().toString());
    }

    @Test public void backEndsTheTutorialThenAsksBeforeClosing() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Up to three back presses, stopping once the close question appears; the earlier presses
        // end the tutorial first.
        for (int i = 0; i < 3 && !shownInDialog(R.string.close_app_msg); i++) {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            ShadowLooper.idleMainLooper();
        }
        // The question alone keeps the activity open; only yes finishes it.
        assertFalse(main.isFinishing());
        press(R.string.yes);
        assertTrue(main.isFinishing());
    }
}
