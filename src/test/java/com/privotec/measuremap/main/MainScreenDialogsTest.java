/*
 * Robolectric tests that start the app against a local maps server and drive the main screen's
 * dialogs and popups as a user would. They check the results in exported files, preferences, the
 * polygon being drawn and the intents the activity starts. Each test gets a fresh server in
 * startServer, and the server is stopped and Parse state reset afterwards. A test must call open
 * first, because every helper reads main, which only open sets. magicMenu drags the slide-me
 * button and taps an item in the latest popup, and precisionDialog builds on it to reach the
 * precision dialog. Placed points are checked with Location.distanceBetween, which gives metres
 * and degrees.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Constants;
import com.rey.material.widget.Switch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dialogs and popups of the main screen as it opens them: export, the magic menu and its precision dialog,
 * the map extensions picker, About and What's new.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDialogsTest {
    /**
     * Position of the stored field, and the first point that the precision tests place before
     * opening the dialog.
     */
    private static final LatLng START = new LatLng(48.137, 11.575);
    private LocalMapsServer server;
    private App app;
    private MainActivity main;

    /**
     * Permissions are granted here, before open launches the activity, so the main screen starts
     * with them already held.
     */
    @Before public void startServer() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        ScreenSteps.grantPermissions(app);
    }

    /**
     * Both steps run after every test, so the next test starts with no server bound and no Parse
     * state left over.
     */
    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    /**
     * With withField, a field named "Field" at START is stored before launch, so the screen opens
     * with a shape to export. Without it, the screen opens empty, as the refusal test needs.
     */
    private void open(boolean withField) throws Exception {
        if (withField) StartApp.storeField(app, "Field", START.latitude, START.longitude);
        main = StartApp.launch(app);
    }

    private boolean shows(String text) {
        // Collects every text under the decor view and matches by substring, so a message inside a
        // longer text still counts.
        return StartApp.shownTexts(main.getWindow().getDecorView(), new ArrayList<String>()).stream().anyMatch(t -> t.contains(text));
    }

    private View popupView(int id) {
        // The app's latest popup must still be showing; otherwise the assertion fails here, before
        // a view lookup in a closed popup.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    /** The magic button is dragged and the popup shows; the item with the id is tapped in it. */
    private void magicMenu(int itemId) {
        ScreenSteps.drag(main.findViewById(R.id.slideme_rl));
        popupView(itemId).performClick();
        // Idling lets the click's follow-up work run, such as opening a dialog, before the caller
        // looks for it.
        ScreenSteps.idle();
    }

    /**
     * Empty strings leave a field blank, so a caller can check the disabled state. The dialog is
     * returned unpressed.
     */
    private Dialog precisionDialog(String distance, String angle) {
        magicMenu(R.id.slideme_pincision);
        Dialog dialog = ScreenSteps.shownDialog();
        ((EditText) dialog.findViewById(R.id.pincision_distance_et)).setText(distance);
        ((EditText) dialog.findViewById(R.id.pincision_angle_et)).setText(angle);
        return dialog;
    }

    /** Distance in metres and initial bearing from a to b, by Android's own ellipsoid formula. */
    private static float[] distanceAndBearing(LatLng a, LatLng b) {
        // Two slots make distanceBetween fill the distance in metres and the initial bearing in
        // degrees, without the final bearing.
        float[] result = new float[2];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result;
    }

    private LatLng lastPoint() {
        // Needs a current polygon with at least one point; the precision tests add START first for
        // this.
        return app.mCurrentPolygon.getLastPoint().getPosition();
    }

    @Test public void exportDialogWritesTheChosenFormatsAndKeepsTheChoice() throws Exception {
        open(true);
        ScreenSteps.drawerItem(main, R.id.menu_export);
        Dialog dialog = ScreenSteps.shownDialog();
        ((EditText) dialog.findViewById(R.id.export_filename_et)).setText("farm");
        // Turning PDF, PNG, GPX and MMP off leaves CSV and KML, the two files the assertions below
        // expect.
        for (int off : new int[] {R.id.export_pdf_sw, R.id.export_png_sw, R.id.export_gpx_sw, R.id.export_mmp_sw}) {
            ((Switch) dialog.findViewById(off)).setChecked(false);
        }
        ScreenSteps.press(dialog, app.getString(R.string.menu_export));
        // One-slot array so the lambda can store the intent it finds, since a lambda may only
        // capture effectively final locals.
        Intent[] share = new Intent[1];
        ScreenSteps.waitFor(() -> (share[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, share[0].getAction());
        // The chooser wraps the share intent, whose EXTRA_STREAM holds the URIs of the written
        // files.
        ArrayList<Uri> files = ((Intent) share[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri uri : files) {
            File file = new File(uri.getPath());
            assertTrue(file.length() > 0);
            assertEquals(new File(app.appDir, "export/farm"), file.getParentFile());
            // Strips a dash and twelve digits from each name, for example "farm-123456789012.csv"
            // becomes "farm.csv", so the check ignores the stamp.
            names.add(file.getName().replaceAll("-[0-9]{12}", ""));
        }
        assertEquals(List.of("farm.csv", "farm.kml"), names);
        // Exactly two entries in the folder shows that no switched-off format was written there
        // too.
        assertEquals(2, new File(app.appDir, "export/farm").list().length);
        // The choice is kept for the next export.
        ScreenSteps.drawerItem(main, R.id.menu_export);
        Dialog again = ScreenSteps.shownDialog();
        assertFalse(((Switch) again.findViewById(R.id.export_pdf_sw)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.export_kml_sw)).isChecked());
    }

    @Test public void withoutShapesExportIsRefused() throws Exception {
        open(false);
        ScreenSteps.drawerItem(main, R.id.menu_export);
        // No dialog fragment with the tag "export-dialog" may exist; the refusal message below is
        // shown instead.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("export-dialog"));
        assertTrue(shows(app.getString(R.string.nothing_to_export)));
    }

    @Test public void magicMenuChoosesTheOperationAndCloses() throws Exception {
        open(false);
        BaseMainActivity.AwesomeMapFragment map = (BaseMainActivity.AwesomeMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // A freshly opened screen starts in the add operation.
        assertEquals(Constants.CrosshairOp.OP_ADD, map.crosshairOp);
        magicMenu(R.id.cop_circle);
        assertEquals(Constants.CrosshairOp.OP_SHAPE_CIRCLE, map.crosshairOp);
        // Choosing an operation also closes the popup.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        magicMenu(R.id.cop_delete);
        assertEquals(Constants.CrosshairOp.OP_DELETE, map.crosshairOp);
    }

    @Test public void magicMenuOpensFirstTimeAboveTheButtonAtTheMapsRightEdge() throws Exception {
        open(false);
        ScreenSteps.drag(main.findViewById(R.id.slideme_rl));
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) menu.getRootView().getLayoutParams();
        // The x offset puts the menu's right edge on the map's right edge. For example, a 480 px
        // wrapper and a 200 px menu give x = 280.
        assertEquals(main.mapWrapperLayout.getWidth() - menu.getWidth(), at.x);
        // Its bottom at the button's top (the menu may be taller than this small screen).
        assertTrue(at.y + menu.getHeight() <= main.mSlideMeBtn.getY());
    }

    @Test public void precisionDialogAddsAPointAtTheTypedDistanceAndAngle() throws Exception {
        open(false);
        main.addPolygonPoint(START);
        ScreenSteps.idle();
        Dialog dialog = precisionDialog("", "");
        // The button is found by its label, because the dialog's buttons are reached through the
        // decor view rather than by an id.
        Button add = ScreenSteps.find(dialog.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals(app.getString(R.string.add)));
        assertFalse(add.isEnabled());
        // A lone decimal point is no number yet.
        ((EditText) dialog.findViewById(R.id.pincision_distance_et)).setText(".");
        ((EditText) dialog.findViewById(R.id.pincision_angle_et)).setText("90");
        assertFalse(add.isEnabled());
        ((EditText) dialog.findViewById(R.id.pincision_distance_et)).setText("100");
        ((EditText) dialog.findViewById(R.id.pincision_angle_et)).setText("90");
        // Both fields now hold numbers, so the Add button is enabled.
        assertTrue(add.isEnabled());
        ScreenSteps.press(dialog, app.getString(R.string.add));
        assertEquals(2, app.mCurrentPolygon.getPointsCount());
        float[] placed = distanceAndBearing(START, lastPoint());
        assertEquals(100, placed[0], 0.5);
        // A bearing of 90° is due east; the tolerances are 0.5 m and 0.5°.
        assertEquals(90, placed[1], 0.5);
    }

    @Test public void precisionWithTheAngleOffKeepsTheDistanceTowardsTheCrosshair() throws Exception {
        open(false);
        main.addPolygonPoint(START);
        ScreenSteps.idle();
        // The camera target lies north-east of START, so the crosshair gives the direction used
        // when the angle is switched off.
        app.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.1375, 11.576), 17));
        ScreenSteps.idle();
        LatLng crosshair = main.getCrosshairPosition();
        Dialog dialog = precisionDialog("50", "");
        ((Switch) dialog.findViewById(R.id.pincision_angle_sw)).setChecked(false);
        // With the angle off, the confirming button reads set_angle, and the map fragment switches
        // to fixed-distance mode.
        ScreenSteps.press(dialog, app.getString(R.string.set_angle));
        BaseMainActivity.AwesomeMapFragment map = (BaseMainActivity.AwesomeMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        assertEquals(Constants.CrosshairOp.OP_ADD_FIXED_DISTANCE, map.pincisionMode);
        assertEquals(50, map.pincisionFixedValue, 1e-9);
        float[] placed = distanceAndBearing(START, lastPoint());
        assertEquals(50, placed[0], 0.3);
        // The bearing to the placed point must match the bearing to the crosshair within 0.5°,
        // while the distance stays 50 m.
        assertEquals(distanceAndBearing(START, crosshair)[1], placed[1], 0.5);
    }

    @Test public void precisionDistanceIsTypedInTheChosenUnit() throws Exception {
        open(false);
        // Set before the dialog opens, so its hint and its parsing both use feet.
        app.mMeasureUnit = Constants.MeasureUnits.UNIT_IMPERIAL; // feet
        main.addPolygonPoint(START);
        ScreenSteps.idle();
        // 100 m is 100 / 0.3048 ≈ 328.084 ft, so the point must land 100 m away at bearing 0.
        Dialog dialog = precisionDialog("328.084", "0");
        View distance = dialog.findViewById(R.id.pincision_distance_et);
        while (!(distance instanceof TextInputLayout)) distance = (View) distance.getParent();
        assertEquals(app.getString(R.string.distance) + " (ft)", ((TextInputLayout) distance).getHint().toString());
        ScreenSteps.press(dialog, app.getString(R.string.add));
        assertEquals(100, distanceAndBearing(START, lastPoint())[0], 0.5);
    }

    @Test public void precisionNeedsAPointToStartFrom() throws Exception {
        open(false);
        magicMenu(R.id.slideme_pincision);
        // With no point to start from, no fragment tagged "pincision-frag" opens; a message is
        // shown instead.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("pincision-frag"));
        assertTrue(shows(app.getString(R.string.pincision_invalid_op)));
    }

    private List<String> pickerRows() {
        RecyclerView list = (RecyclerView) popupView(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out as children, so it can see fewer rows than the adapter
        // holds until layout has run.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.map_extension_title_tv)).getText().toString());
        }
        return titles;
    }

    @Test public void extensionsPickerGivesTheFreeMapAndKeepsThePaidOnesLocked() throws Exception {
        open(false);
        main.findViewById(R.id.toolbar_bottom_map_extensions).performClick();
        // Waits until the two rows are laid out before reading their titles.
        ScreenSteps.waitFor(() -> pickerRows().size() == 2);
        assertEquals(List.of("Purchase Extra Maps", "Google Maps"), pickerRows());
        // The purchase: billing answers unpaid, so the paid maps stay out of the list.
        ((RecyclerView) popupView(R.id.recycler_view)).getChildAt(0).findViewById(R.id.map_extension_purchase_btn).performClick();
        ScreenSteps.idle();
        assertNotNull(ScreenSteps.find(ScreenSteps.shownDialog().getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().startsWith("Error: Error purchasing")));
        // The default of true makes the check fail unless the key is stored as false.
        assertFalse(app.privatePrefs.getBoolean("extra-maps-purchased", true));
        ScreenSteps.waitFor(() -> pickerRows().size() == 2);
        assertEquals(List.of("Purchase Extra Maps", "Google Maps"), pickerRows());
        // A tap on the free map's row chooses it and closes the picker.
        RecyclerView list = (RecyclerView) popupView(R.id.recycler_view);
        View google = list.getChildAt(1);
        // Centre of the free map's row, in the list's own coordinates, because getLeft and getTop
        // are relative to the RecyclerView.
        float x = google.getLeft() + google.getWidth() / 2f, y = google.getTop() + google.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up, 50 ms apart, sent through the list as a finger tap reaches it, rather
        // than performClick on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ScreenSteps.idle();
        // Provider 0 is the free map; choosing it also hides the provider icon.
        assertEquals(0, app.mTileProvider.getMapProvider());
        assertEquals(View.GONE, main.findViewById(R.id.map_provider_iv).getVisibility());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test public void aboutShowsTheVersionName() throws Exception {
        open(false);
        ScreenSteps.drawerItem(main, R.id.menu_about);
        String version = ((TextView) ScreenSteps.shownDialog().getWindow().getDecorView().findViewById(R.id.about_version_name)).getText().toString();
        // The message holds the actual text, so a failure shows what was displayed.
        assertTrue(version, version.matches("v[0-9].*"));
    }

    private List<Dialog> whatsNewShown() {
        // Copies every dialog shown so far in the test and keeps only those whose tree holds the
        // What's new label.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        shown.removeIf(d -> ScreenSteps.text(d.getWindow().getDecorView(), app.getString(R.string.lbl_whats_new)) == null);
        return shown;
    }

    @Test public void anOlderStoredVersionShowsWhatsNewOnceAndGotItStoresTheVersionCode() throws Exception {
        // A stored version of 0 is older than any installed version code, so the screen must offer
        // What's new.
        app.privatePrefs.edit().putInt("last-version", 0).commit();
        open(false);
        assertEquals(1, whatsNewShown().size());
        ScreenSteps.press(whatsNewShown().get(0), app.getString(R.string.got_it));
        assertFalse(whatsNewShown().get(0).isShowing());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, app.privatePrefs.getInt("last-version", 0));
        ScreenSteps.startMainScreen(app);
        // ShadowDialog still lists the first dialog, so a count of one proves that the restart
        // showed no new What's new dialog.
        assertEquals(1, whatsNewShown().size());
    }
}
