/*
 * Checks the drawer header's two lookups against the local maps server. The static map URL must
 * start with https, yet once it has passed through Utils.serverUrl and Glide's URL handling it
 * must still get a 200 response. AddressWorker must show the searching text while a lookup runs
 * and the no-address text when it finds none, and it must start over on each later load. The
 * background work is awaited with get(), and the main looper is idled so the result reaches the
 * TextView before the test asserts.
 */
package com.privotec.measuremap.imageutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.utils.Utils;

import java.net.HttpURLConnection;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The drawer header: a static map of the crosshair's place and its address (none found by the test's geocoder). */
@RunWith(RobolectricTestRunner.class)
public class DrawerHeaderTest {
    /**
     * The same place is used both for the map URL and for every address lookup.
     */
    private static final LatLng PLACE = new LatLng(48.137, 11.575);
    private LocalMapsServer server;
    private App app;

    @Before public void startServer() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    @Test public void theMapImageIsAskedForOverHttpsAndTheServerSettingStillReachesTheServer() throws Exception {
        String url = StaticMapFetcher.getPointImageUrl(640, 400, 15, StaticMapFetcher.MAP_TYPE_ROAD, PLACE);
        assertTrue(url, url.startsWith("https://"));
        // the header hands it to Glide, which encodes it
        assertEquals(200, ((HttpURLConnection) new GlideUrl(Utils.serverUrl(url)).toURL().openConnection()).getResponseCode());
    }

    @Test public void anAddressNotFoundIsLookedUpAgainAndEachViewShowingThePointGetsItsOwnLookup() throws Exception {
        String searching = app.getString(R.string.searching_address), none = app.getString(R.string.no_address);
        TextView header = new TextView(app);
        // The load leaves its AsyncTask as the view's tag; get() waits for the background work,
        // and idling the main looper then delivers the result to the view.
        AddressWorker.with(app).load(PLACE, header);
        ((AsyncTask<?, ?, ?>) header.getTag()).get();
        ShadowLooper.idleMainLooper();
        assertEquals(none, header.getText().toString());
        // A second load of a place whose address was not found shows searching again, so the miss
        // is not kept.
        AddressWorker.with(app).load(PLACE, header);
        assertEquals(searching, header.getText().toString());

        AwesomePoint corner = new AwesomePoint(null, PLACE, 520);
        TextView first = new TextView(app), second = new TextView(app);
        AddressWorker.with(app).load(corner, first);
        // The point's lookup has finished, but the main looper has not run, so the first view is
        // not yet updated.
        corner.addressWorker.get(); // looked up, not yet shown
        // A second view for the same point gets its own searching state rather than waiting on the
        // first view's result.
        AddressWorker.with(app).load(corner, second);
        assertEquals(searching, second.getText().toString());
        // After both lookups finish and the looper runs, each view shows the no-address text, and
        // a fresh load into the first view searches again.
        corner.addressWorker.get();
        ShadowLooper.idleMainLooper();
        assertEquals(none, first.getText().toString());
        assertEquals(none, second.getText().toString());
        AddressWorker.with(app).load(corner, first);
        assertEquals(searching, first.getText().toString());
    }
}
