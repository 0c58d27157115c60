/*
 * Draws shapes on a main screen that has loaded its session and checks the map objects the app
 * keeps for them. Each test starts a local maps server and the main screen, and afterwards stops
 * the server and resets Parse. The outline test finds a shape's polyline in app.mPolygonsCache and
 * compares its points after new points are set; the other test checks that a title label keeps its
 * type in the marker snippet and that removing a shape while mClusterManager is null still takes
 * its point markers off the map.
 */
package com.privotec.measuremap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.privotec.measuremap.main.ScreenSteps.draw;
import static com.privotec.measuremap.main.ScreenSteps.idle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.TextIconGenerator;
import com.parse.ParseTestReset;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.main.ScreenSteps;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalMapsServer;

/** Lines, labels and points on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapObjectsTest {
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    @Before
    public void startMainScreen() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        main = ScreenSteps.startMainScreen(app);
    }

    @After
    public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /** The outline drawn for the shape, or null. */
    private Polyline outline(AwesomePolygon poly) {
        Polyline line = null;
        // Polyline keys mapped to this shape are collected; assertNull fails the test if a second
        // outline is found, so at most one is allowed per shape.
        for (Map.Entry<Object, AwesomePolygon> e : app.mPolygonsCache.entrySet()) {
            if (e.getKey() instanceof Polyline && e.getValue() == poly) {
                assertNull(line);
                line = (Polyline) e.getKey();
            }
        }
        return line;
    }

    @Test
    public void outlineFollowsPointsSetAgain() {
        // Three taps give a triangle at (0, 0), (0, 0.01) and (0.01, 0.01), which is then moved
        // near (1, 1).
        AwesomePolygon poly = draw(main, 0, 0, 0, 0.01, 0.01, 0.01);
        poly.setPoints(Arrays.asList(new LatLng(1, 1), new LatLng(1, 1.01), new LatLng(1.01, 1.01)));
        idle();
        assertEquals(poly.points.getPoints(), outline(poly).getPoints());
    }

    @Test
    public void labelsKeepTheirTypeAndPointsLeaveTheMapWithoutAClusterManager() {
        Label title = Label.create(app, null, new LatLng(0, 0), "Field", Label.TYPE_TITLE_LABEL, new TextIconGenerator(app));
        // The label's type is kept in the marker options' snippet.
        assertEquals(Label.TYPE_TITLE_LABEL, title.getOptions().getSnippet());

        ClusterManager<ClusterItem> clusters = app.mClusterManager;
        // The field is shared on App, so it is restored in finally even when an assertion fails.
        app.mClusterManager = null; // as between the main screen's destroy and its next map
        try {
            AwesomePolygon shape = draw(main, 1, 2);
            Marker marker = shape.points.get(0).marker;
            shape.removePerm(true, true);
            idle();
            // The marker was taken before removal; showing its info window afterwards must leave
            // no marker with an open info window on the map.
            marker.showInfoWindow();
            assertNull(app.mMap.infoWindowMarker()); // it is off the map
        } finally {
            app.mClusterManager = clusters;
        }
    }
}
