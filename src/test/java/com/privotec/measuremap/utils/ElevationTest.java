/*
 * Checks that points drawn on the main screen get their ground altitude from the local maps
 * server, and that altitude lookups report failure when the server cannot be reached. Setup starts
 * the server, builds the main activity and idles its looper; teardown stops the server, so the
 * failure test starts it again before ending.
 */
package com.privotec.measuremap.utils;

import static com.privotec.measuremap.xml.AwesomeXmlManagerTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import localserver.LocalMapsServer;

@RunWith(RobolectricTestRunner.class)
public class ElevationTest {
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    @Before public void startMainScreen() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    private AwesomePolygon drawField() throws InterruptedException {
        // Each addPolygonPoint extends the shape being drawn, which is read back from
        // mCurrentPolygon after the third.
        main.addPolygonPoint(new LatLng(45.10001, 7.60002));
        main.addPolygonPoint(new LatLng(45.12502, 7.61003));
        main.addPolygonPoint(new LatLng(45.11303, 7.65904));
        AwesomePolygon field = app.mCurrentPolygon;
        // Altitudes arrive in the background; a point still at altitude 0 counts as not yet
        // fetched.
        waitFor(() -> {
            for (AwesomePoint p : field.points) if (p.altitude == 0) return false;
            return true;
        });
        return field;
    }

    @Test public void newPointsGetTheGroundAltitudeInOrder() throws Exception {
        for (AwesomePoint p : drawField().points) {
            // Each point must hold the server's elevation for its own coordinates, so answers
            // cannot be swapped between points.
            assertEquals(LocalMapsServer.elevation(p.latitude, p.longitude), p.altitude, 1e-3);
        }
    }

    @Test public void unreachableServerReportsFailure() throws Exception {
        server.stop();
        // A lone point in a new polygon, starting with no altitude.
        AwesomePoint p = new AwesomePoint(new AwesomePolygon(), BasePoint.NO_ID, 45.1, 7.6, BasePoint.NO_FIRST_ALTITUDE);
        boolean[] result = {true};
        // The callback has already run with false when getAltitude returns, as the immediate check
        // shows, and the point keeps NO_FIRST_ALTITUDE.
        AltitudeGetter.getAltitude((success, points) -> result[0] = success, p);
        assertFalse(result[0]);
        assertEquals(BasePoint.NO_FIRST_ALTITUDE, p.altitude, 0);
        // Elevation paths come back null both with the server down and for an empty point list.
        assertNull(ElevationApi.getElevationPath(List.of(new LatLng(45.1, 7.6), new LatLng(45.2, 7.7)), 10));
        assertNull(ElevationApi.getElevationPath(List.of(), 10));
        // Restarted so teardown stops a running server.
        server = LocalMapsServer.start();
    }
}
