/*
 * Runs the main screen with native graphics against a local maps server and checks what its map
 * draws at a fixed centre: the chosen provider's tile, an offline MBTiles layer, and how a broken
 * MBTiles file is handled. Setup launches IntroActivity, replays the activity it starts into
 * MainActivity, waits for the session-loaded message and then centres the camera. Every test
 * therefore reads the map at CENTRE and zoom 12. Colours are compared by snapshotting the map
 * until its centre pixel matches or time runs out.
 */
package com.privotec.measuremap.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.IntroActivity;
import com.privotec.measuremap.main.MainActivity;
import com.privotec.measuremap.main.ScreenSteps;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.privotec.measuremap.xml.AwesomeXmlManagerTest;
import com.rey.material.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The map shows the chosen provider's tiles (fetched through TileFetcher) and offline MBTiles layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileProvidersTest {
    /**
     * Centre and zoom shared by the camera, the tile indexes and the pixel read in
     * centreColourOnceDrawn.
     */
    private static final LatLng CENTRE = new LatLng(48.137, 11.575);
    private static final int ZOOM = 12;
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    @Before public void startMainScreen() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        // A launcher intent makes IntroActivity start the app as on a real launch; the intent it
        // starts next builds MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().visible().get();
        // The session loads on background threads; the app shows "N geometries loaded" when it is done.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            TextView bar = main.findViewById(R.id.snackbar_text);
            if (bar != null && bar.getText().toString().endsWith(app.getString(R.string.geometries_loaded))) break;
        }
        // Centring last puts CENTRE at a known screen point for the snapshots.
        app.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CENTRE, ZOOM));
    }

    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    @Test public void theChosenProvidersTilesAreFetchedFromItsServerAndDrawnAndKeptOnlyWhenTheSettingSaysSo() throws Exception {
        // Cleared first so the cache check below sees only tiles this test asked for.
        TileCache cache = TileCache.getInstance(null, null);
        cache.clearCache();
        // Unpaid, the picker offers Google Maps; its row sets the provider, which puts a fresh tile overlay on the map.
        new MapExtensionsPicker(main);
        app.setMapProvider(main, 0);
        // The URL the overlay requests, with scale=2 added when HD tiles are on; the cache checks
        // below use it as the key.
        String url = AwesomeMixedTileProvider.getUrl(app.mMapType, 0, tileX(), tileY(), ZOOM) + (app.mHDTiles ? "&scale=2" : "");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Fetches that tile from the local server directly, giving the colour the map must show.
        try (InputStream in = new URL(Utils.serverUrl(url)).openStream()) {
            in.transferTo(png);
        }
        Bitmap served = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The map's centre must end up the colour of the served tile's middle pixel, (128, 128) of
        // a 256 px tile.
        assertEquals(served.getPixel(128, 128), centreColourOnceDrawn(served.getPixel(128, 128)));
        // With offline tiles off, drawing the tile must not put it in the cache.
        assertFalse(cache.hasValue(url));
        // "Keep map tiles for offline use" switched on: the tiles asked for again are kept.
        ((Switch) main.findViewById(R.id.setting_switch_offline_maps)).setChecked(true);
        // Setting the provider again makes the tiles be asked for anew, now with the offline
        // setting on.
        app.setMapProvider(main, 0);
        ScreenSteps.waitFor(() -> {
            // Each snapshot draws the map, which requests missing tiles, until the URL is in the
            // cache.
            app.mMap.snapshot(shot -> { });
            return cache.hasValue(url);
        });
    }

    @Test public void anMBTilesLayerServesItsTileOverTheBaseMap() throws Exception {
        // A solid 256 px tile, so any pixel of it shows 0xff3366cc.
        Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(app.getCacheDir(), "layer.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Minimal MBTiles layout: a metadata table with a name and a tiles table keyed by zoom,
        // column and row.
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('name', 'layer')");
        // MBTiles rows count from the south, so the XYZ row y becomes (1 << 12) - 1 - y = 4095 -
        // y.
        db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{ZOOM, tileX(), (1 << ZOOM) - 1 - tileY(), png.toByteArray()});
        db.close();
        // The map's centre must turn the tile's colour once the layer draws over the base map.
        app.addMBTilesLayer(file);
        assertEquals(0xff3366cc, centreColourOnceDrawn(0xff3366cc));
    }

    @Test public void aBrokenMBTilesFileIsRefusedOnceAndLaterStartsLoadTheSession() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.mbtiles");
        Files.write(broken.toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        // Loaded as the main screen loads any chosen file; the broken file must leave no copy in
        // the MBTiles cache directory.
        AwesomeXmlManagerTest.loadThroughMainScreen(app, main, broken);
        assertEquals(0, Constants.Dirs.getMBTilesCacheDir(app).list().length);
        ScreenSteps.startMainScreen(app); // fails unless the session loads
    }

    /**
     * Web Mercator tile column: (11.575 + 180) / 360 × 4096 ≈ 2179.7, so column 2179.
     */
    private static int tileX() {
        return (int) ((CENTRE.longitude + 180) / 360 * (1 << ZOOM));
    }

    /**
     * Web Mercator tile row for the latitude, counted from the north edge as in XYZ tile URLs.
     */
    private static int tileY() {
        double lat = Math.toRadians(CENTRE.latitude);
        return (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << ZOOM));
    }

    /** Snapshots the map (each draw asks for the missing tiles) until its centre shows the colour, or 20 s pass. */
    private int centreColourOnceDrawn(int expected) throws InterruptedException {
        // A one-element array lets the callback hand the snapshot out of the anonymous class.
        final Bitmap[] shot = new Bitmap[1];
        int colour = 0;
        // Stops as soon as the colour matches; on timeout it returns the last colour read, so the
        // caller's assertEquals shows the actual value.
        for (long end = System.currentTimeMillis() + 20000; colour != expected && System.currentTimeMillis() < end; Thread.sleep(20)) {
            app.mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                public void onSnapshotReady(Bitmap snapshot) {
                    shot[0] = snapshot;
                }
            });
            // Idling the main looper delivers the snapshot callback before the pixel is read.
            ShadowLooper.idleMainLooper();
            // CENTRE is converted to screen pixels on each pass using the live map's projection.
            Point centre = app.mMap.getProjection().toScreenLocation(CENTRE);
            colour = shot[0].getPixel(centre.x, centre.y);
        }
        return colour;
    }
}
