/*
 * Tests the elevation profile screen for a stored field and the street view screen, with
 * LocalMapsServer answering requests. LocalMapsServer.elevation also lets the test recompute the
 * expected heights itself. Every test starts the server and grants permissions first, then stops
 * the server and resets Parse afterwards. The profile helper holds back AsyncTask work until the
 * screen has had time to lay out, then runs it on the thread pool. Private fields and methods are
 * reached through reflection where the screens give no other access.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.model.RawPoint;
import com.privotec.measuremap.utils.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The elevation profile of a stored field, from the local stand-in server's terrain, and the street view screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndStreetViewTest {
    private LocalMapsServer server;
    private App app;

    @Before public void startServer() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        // Permissions are granted in setup, so every test here starts with all of them.
        ScreenSteps.grantPermissions(app);
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    private MainActivity mainWithStoredField() throws Exception {
        // The field is stored before launch, so app.getPolygons() holds it when the profile intent
        // is built.
        StartApp.storeField(app, "Field", 48.137, 11.575);
        return StartApp.launch(app);
    }

    /** The elevation reply is held until the map view is laid out, as a network round trip outlasts a frame. */
    private ElevationProfileActivity profile(MainActivity main) {
        List<Runnable> held = new ArrayList<>();
        // While this executor is set, each AsyncTask execute only adds its task to held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ElevationProfileActivity profile = Robolectric.buildActivity(ElevationProfileActivity.class, new Intent(main,
                ElevationProfileActivity.class).putExtra("/polygonId", app.getPolygons().get(0).getId())).setup().get();
        // 100 ms of main looper time passes with no task run, giving the map view a chance to lay
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The pool executor is set back first, so any task started by a held one runs normally.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return profile;
    }

    /** The number of a shown length such as "Avg. 154 m". */
    private static double number(ElevationProfileActivity profile, int id) {
        String text = ((TextView) profile.findViewById(id)).getText().toString();
        // Digits may contain thousands commas and an optional decimal part, followed by " m" and a
        // word boundary; for example "Max. 1,204.5 m" gives "1,204.5".
        Matcher m = Pattern.compile("([0-9][0-9,]*(\\.[0-9]+)?) m\\b").matcher(text);
        assertTrue(text, m.find());
        // Commas are removed before parsing, so "1,204.5" becomes 1204.5.
        return Double.parseDouble(m.group(1).replace(",", ""));
    }

    @SuppressWarnings("unchecked")
    @Test public void profileShowsAscentDescentAndAverageOfTheTerrain() throws Exception {
        ElevationProfileActivity profile = profile(mainWithStoredField());
        assertEquals("Field", ((TextView) profile.findViewById(R.id.elevation_title_tv)).getText().toString());
        // The total length of the field is compared as exact text.
        assertEquals("631.11 m", ((TextView) profile.findViewById(R.id.elevation_length_tv)).getText().toString());
        // The card becomes visible only once the elevation reply has been shown.
        ScreenSteps.waitFor(() -> profile.findViewById(R.id.elevation_card).getVisibility() == View.VISIBLE);
        // The sampled positions the profile shows; their heights are recomputed from the server's terrain.
        Field values = profile.findViewById(R.id.elevation_profile).getClass().getDeclaredField("mValues");
        values.setAccessible(true);
        List<RawPoint> samples = (List<RawPoint>) values.get(profile.findViewById(R.id.elevation_profile));
        // previous starts as NaN, and any comparison with NaN is false, so the first sample only
        // adds to sum; for heights 500, 510, 505 this gives ascent 10, descent 5 and average 505.
        double ascent = 0, descent = 0, sum = 0, previous = Double.NaN;
        for (RawPoint p : samples) {
            double height = LocalMapsServer.elevation(p.latitude, p.longitude);
            if (height > previous) ascent += height - previous;
            if (height < previous) descent += previous - height;
            sum += height;
            previous = height;
        }
        // Both must exceed 1, so a flat or one-way terrain cannot pass the test.
        assertTrue(ascent > 1 && descent > 1);
        assertEquals(ascent, number(profile, R.id.elevation_ascend_tv), 0.05);
        assertEquals(descent, number(profile, R.id.elevation_descend_tv), 0.05);
        assertEquals(sum / samples.size(), number(profile, R.id.elevation_avg_tv), 0.01);
    }

    @Test public void withoutTheServerTheProfileStaysHidden() throws Exception {
        MainActivity main = mainWithStoredField();
        // The server is stopped after the main screen has loaded the field, so only the elevation
        // requests fail.
        server.stop();
        ElevationProfileActivity profile = profile(main);
        // 50 rounds with 20 ms sleeps give the failing requests about a second to finish.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) ScreenSteps.idle();
        assertEquals(View.GONE, profile.findViewById(R.id.elevation_card).getVisibility());
        assertEquals("Samples: 250", ((TextView) profile.findViewById(R.id.elevation_samples_tv)).getText().toString());
        // The server is restarted so that the stop in teardown acts on a running server.
        server = LocalMapsServer.start();
    }

    @Test public void afterARotationTheSatelliteMapStaysSatellite() throws Exception {
        mainWithStoredField();
        app.setMapType(Constants.MapType.TYPE_SATELLITE);
        // The elevation requests are not run: only the map type is looked at here.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<ElevationProfileActivity> controller = Robolectric.buildActivity(ElevationProfileActivity.class,
                new Intent(app, ElevationProfileActivity.class).putExtra("/polygonId", app.getPolygons().get(0).getId())).setup();
        // recreate() destroys the activity and builds it again, as a rotation does.
        controller.recreate();
        ScreenSteps.idle();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Field map = ElevationProfileActivity.class.getDeclaredField("mMap");
        map.setAccessible(true);
        // The map type is read through a declared method found by reflection.
        Method mapType = GoogleMap.class.getDeclaredMethod("mapType");
        mapType.setAccessible(true);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapType.invoke(map.get(controller.get())));
    }

    @Test public void withoutAPolygonTheProfileCloses() {
        // No polygon id extra is given, so the screen has nothing to show and finishes.
        ElevationProfileActivity profile = Robolectric.buildActivity(ElevationProfileActivity.class,
                new Intent(app, ElevationProfileActivity.class)).setup().get();
        assertTrue(profile.isFinishing());
    }

    @Test public void streetViewOpensItsPanorama() {
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class,
                new Intent(app, StreetViewActivity.class).putExtra("latitude", 48.137).putExtra("longitude", 11.575)).setup().get();
        // Idling lets the panorama callback arrive and set the field.
        ScreenSteps.idle();
        assertNotNull(streetView.mStreetViewPanorama);
    }
}
