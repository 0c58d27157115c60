/*
 * Checks, under Robolectric and against a local maps server, how the app starts and how its main
 * screen behaves. Before each test the server is started and the App object is taken. After each
 * test the server is stopped and Parse is reset, so no server or Parse state carries over. Most
 * tests grant permissions, launch through StartApp and then read state on the App object (map,
 * geometries, current polygon, settings, location client) or the text of views. The rest drive the
 * intro, the package manager's intent matching or the push receiver directly.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.parse.ParsePushBroadcastReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start of the program: intro, then the main screen with its map and stored shapes (see StartApp). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private LocalMapsServer server;
    private App app;

    /**
     * The application Robolectric creates is cast to App, so its public fields hold the state the
     * assertions read.
     */
    @Before public void startServer() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * The server is stopped before Parse is reset, so no request reaches a server that has shut
     * down in the middle of the reset.
     */
    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    @Test public void startGoesFromIntroToMainScreenWithTheStoredShapesOnTheMap() throws Exception {
        // The field is stored before launch, so the main screen has a shape to load when it
        // starts.
        StartApp.storeField(app, "Field", 48.137, 11.575);
        ScreenSteps.grantPermissions(app);
        StartApp.launch(app);
        assertNotNull(app.mMap);
        assertEquals(1, app.mGeometries.getPolygons().size());
        AwesomePolygon field = app.mGeometries.getPolygons().get(0);
        assertEquals("Field", field.getName());
        assertEquals(5, field.getPolygonPointsUi().size());
        // The area is compared with a tolerance of 100, not exactly.
        assertEquals(24809, field.area, 100);
    }

    @Test public void transparentToolbarAndHdTilesKeptFromAnEarlierSessionAreAppliedAtStart() throws Exception {
        // commit() writes the preferences before launch, so the activity finds them when it reads
        // its settings at start.
        app.getSharedPreferences("prefs_settings", 0).edit().putBoolean("transparent-toolbar", true).putBoolean("hd-tiles", true).commit();
        ScreenSteps.grantPermissions(app);
        MainActivity main = StartApp.launch(app);
        // The top toolbar card's default background colour is compared.
        assertEquals(Color.TRANSPARENT, ((CardView) main.findViewById(R.id.toolbar_top_rl)).getCardBackgroundColor().getDefaultColor());
        assertTrue(app.mHDTiles);
    }

    @Test public void otherAppsOpenFilesAndMapLinksWithTheMainScreenWhichShowsTheFilesShapes() throws Exception {
        File kml = new File(Environment.getExternalStorageDirectory(), "plot.kml");
        // Only plot.kml is written to disk; the other extensions below are only matched against
        // intent filters and are never opened.
        Files.write(kml.toPath(), ("<kml><Placemark><name>Plot</name><Polygon><outerBoundaryIs><LinearRing><coordinates>11.575,48.137 "
                + "11.577,48.137 11.577,48.1385 11.575,48.137</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></kml>")
                .getBytes(StandardCharsets.UTF_8));
        List<Intent> views = new ArrayList<>();
        // Each extension is checked twice: as a bare file URI, and with the generic octet-stream
        // MIME type.
        for (String ext : new String[] {"mmp", "kml", "kmz", "gpx", "mbtiles"}) {
            Uri file = Uri.fromFile(new File(kml.getParent(), "plot." + ext));
            views.add(new Intent(Intent.ACTION_VIEW, file));
            views.add(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream"));
        }
        views.add(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.137,11.575?q=48.137,11.575(Plot)")).addCategory(Intent.CATEGORY_BROWSABLE));
        views.add(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=Plot&sll=48.137,11.575")).addCategory(Intent.CATEGORY_BROWSABLE));
        for (Intent view : views) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
            // The first matching activity must be MainActivity; view.toString() is the failure
            // message, so it names the intent that did not match.
            assertEquals(view.toString(), MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
        Intent notes = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(kml.getParent(), "notes.txt")));
        // A .txt file must match no activity at all, so the filters are not open to every file.
        assertTrue(app.getPackageManager().queryIntentActivities(notes, PackageManager.MATCH_DEFAULT_ONLY).isEmpty());
        ScreenSteps.grantPermissions(app);
        // The main screen is opened with the written KML file, as another app would open it.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(kml))).setup().visible();
        // Waits until exactly one polygon, named after the file's Placemark, has been loaded.
        ScreenSteps.waitFor(() -> app.mGeometries.getPolygons().size() == 1 && "Plot".equals(app.mGeometries.getPolygons().get(0).getName()));
    }

    @Test public void threeCrosshairTapsAtThreeMapPositionsGiveAreaAndPerimeter() throws Exception {
        ScreenSteps.grantPermissions(app);
        MainActivity main = StartApp.launch(app);
        View crosshair = main.findViewById(R.id.crosshair_rl);
        for (LatLng position : new LatLng[] {new LatLng(48.137, 11.575), new LatLng(48.138, 11.575), new LatLng(48.138, 11.577)}) {
            // The camera is moved to each position at zoom 17, and the looper is idled so the move
            // lands before the tap.
            app.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
            ShadowLooper.idleMainLooper();
            long now = SystemClock.uptimeMillis();
            // The tap goes to the centre of the crosshair view.
            float x = crosshair.getWidth() / 2f, y = crosshair.getHeight() / 2f;
            crosshair.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // A down and an up at the same point, 50 ms apart, make a single tap.
            crosshair.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, app.mCurrentPolygon.getPointsCount());
        String area = ((TextView) main.findViewById(R.id.info_top_area_tv)).getText().toString();
        String perimeter = ((TextView) main.findViewById(R.id.info_top_perimeter_tv)).getText().toString();
        // (?s) lets the dot match line breaks; the text must hold a digit from 1 to 9 somewhere
        // before m², so a zero area fails.
        assertTrue(area, area.matches("(?s).*[1-9].*m².*"));
        // The perimeter needs a nonzero digit followed later by a space and m.
        assertTrue(perimeter, perimeter.matches("(?s).*[1-9].* m.*"));
    }

    @Test public void locationGrantedWhenTheMainScreenAsksConnectsTheLocationClient() throws Exception {
        // Storage and accounts are granted but location is not, so the main screen has to ask for
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        MainActivity main = StartApp.awaitSession(app, Robolectric.buildActivity(MainActivity.class).setup().visible().get());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The permissions are granted in the shadow before the result is delivered, so any later
        // check of granted state agrees with the result.
        ScreenSteps.grantPermissions(app);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Idling lets the location client finish connecting before the assertion.
        ScreenSteps.idle();
        assertTrue(app.mMyFusedLocation.mGoogleApiClient.isConnected());
    }

    @Test public void aSearchForDegreesMinutesSecondsWithWholeDegreesStartsNoPlaceSearch() throws Exception {
        ScreenSteps.grantPermissions(app);
        MainActivity main = StartApp.launch(app);
        main.queryPlaces("48º8'13\", 11º34'30\"", 2);
        // The same id, 2, was passed to queryPlaces; no loader under that id means no place search
        // was started.
        assertNull(main.getSupportLoaderManager().getLoader(2));
    }

    @Test public void withoutPermissionsTheIntroShowsItsSlidesAndOnDoneThePermissionsDialog() {
        // The launcher intent opens the intro as the home screen would.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().visible().get();
        assertEquals(6, intro.getSlides().size());
        View next = intro.findViewById(com.github.paolorotolo.appintro.R.id.next);
        View done = intro.findViewById(com.github.paolorotolo.appintro.R.id.done);
        // Next on a permission slide asks for its permission (denied here: the request is left unanswered).
        for (int i = 0; i < 20 && done.getVisibility() != View.VISIBLE; i++) {
            next.performClick();
            ShadowLooper.idleMainLooper();
        }
        // The pager stops at index 5, the last of the six slides.
        assertEquals(5, intro.getPager().getCurrentItem());
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        done.performClick();
        ShadowLooper.idleMainLooper();
        // Going on to MainActivity would finish the intro first.
        assertFalse(intro.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // shownTexts gathers the texts shown in the dialog's view tree into the given list.
        assertTrue(StartApp.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>())
                .contains(app.getString(R.string.permissions_needed)));
    }

    @Test public void aNotificationPushWhileTheAppIsClosedPostsANotificationWithTheAppIcon() {
        // The receiver gets the receive action with a JSON payload whose action is a notification.
        new ParsePushBroadcastReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"action\":\"notification\",\"title\":\"New maps\",\"message\":\"Look\"}"));
        ShadowLooper.idleMainLooper();
        // The notification is looked up under id 5 in the shadow notification manager.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("New maps", notification.extras.getString(Notification.EXTRA_TITLE));
        // The small icon must be the launcher icon resource.
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    }
}
