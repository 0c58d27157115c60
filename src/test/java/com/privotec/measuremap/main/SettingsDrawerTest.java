/*
 * Checks that each control of the main screen's settings drawer writes its value to the
 * "prefs_settings" preferences and changes the app state, the toolbar or the drawn shapes at once.
 * Before each test a local maps server starts, permissions are granted, a field is stored at
 * 48.137, 11.575, the tile cache singleton is cleared and the app is launched through its intro
 * screen; after each test the server stops and Parse is reset. The private helpers click, slide
 * and pick stand in for a user's taps, and each of them runs the main looper afterwards so the
 * handlers have acted before the assertions.
 */
package com.privotec.measuremap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeRadialProgress;
import com.privotec.measuremap.custom.MaterialSlider;
import com.privotec.measuremap.imageutils.BaseCache;
import com.privotec.measuremap.tiles.TileCache;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The settings drawer of the main screen: a changed setting is stored in "prefs_settings" and applied at once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerTest {
    private LocalMapsServer server;
    private App app;
    private MainActivity main;
    private View settings;
    private SharedPreferences prefs;

    @Before public void openMainScreen() throws Exception {
        server = LocalMapsServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        ScreenSteps.grantPermissions(app);
        StartApp.storeField(app, "Field", 48.137, 11.575);
        // as in a fresh process: the tile cache of an earlier test keeps that test's cache folder
        Field tileCache = TileCache.class.getDeclaredField("instance");
        tileCache.setAccessible(true);
        // The field is static, so null is passed as the object, and the next TileCache use builds
        // a new instance for this test's cache folder.
        tileCache.set(null, null);
        main = StartApp.launch(app);
        // The settings view is read once here; after the landscape test recreates the activity,
        // this field still holds the old view, which that test uses for its comparison.
        settings = main.getSupportFragmentManager().findFragmentById(R.id.settings_fragment).getView();
        prefs = app.getSharedPreferences("prefs_settings", 0);
    }

    /**
     * Runs even when a test fails, so the server and Parse state never carry over into the next
     * test.
     */
    @After public void resetParse() {
        server.stop();
        ParseTestReset.reset();
    }

    private void click(int groupId, int buttonId) {
        ((RadioButton) settings.findViewById(groupId).findViewById(buttonId)).performClick();
        ScreenSteps.idle();
    }

    /** A drag that ends at the given progress, as the finger leaves the slider. */
    private MaterialSlider slide(int sliderId, int progress) {
        MaterialSlider slider = (MaterialSlider) settings.findViewById(sliderId);
        slider.setProgress(progress);
        // The slider itself is passed as the source, as on a real release; the tests expect the
        // value to be stored only at this point.
        slider.onStopTrackingTouch(slider);
        ScreenSteps.idle();
        return slider;
    }

    /** Taps the spinner and, in the list it opens, the row at position. */
    private void pick(int spinnerId, int position) {
        settings.findViewById(spinnerId).performClick();
        ScreenSteps.idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = ScreenSteps.find(popup.getContentView(), ListView.class, v -> true);
        // getChildAt counts only the rows the list has laid out, so the position is made relative
        // to the first visible row; with the first visible row at 0, position 2 is child 2.
        rows.getChildAt(position - rows.getFirstVisiblePosition()).performClick();
        ScreenSteps.idle();
    }

    @Test public void aTappedSpinnerOpensItsListAndTheTappedRowIsSelected() {
        pick(R.id.setting_spinner_length, 2);
        assertEquals(2, ((Spinner) settings.findViewById(R.id.setting_spinner_length)).getSelectedItemPosition());
        assertEquals(2, prefs.getInt("length-unit", -1));
        // Tapping a row is expected to close the popup as well.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test public void theFirstUnitPickedAfterSwitchingSystemsRelabelsTheShapes() {
        click(R.id.setting_rg_measure_unit, R.id.btn_imperial);
        // Position 2 of the imperial surface list is expected to be acres; the label of the stored
        // field, polygon 0, must show the same total string.
        pick(R.id.setting_spinner_surface, 2);
        String acres = app.getTotalAreaString();
        assertTrue(acres, acres.endsWith(" acres"));
        String label = app.mGeometries.getPolygons().get(0).titleLabel.getTitle();
        assertTrue(label, label.contains(acres));
    }

    @Test public void mapTypeIsStoredAndShownOnTheToolbarAndBack() {
        RadioGroup toolbarType = (RadioGroup) main.findViewById(R.id.main_map_type_srg);
        click(R.id.setting_rg_kind_map, R.id.btn_terrain);
        assertEquals(3, app.mMapType);
        assertEquals(3, prefs.getInt("map-type", -1));
        // The toolbar group is expected to check btn_map for terrain and, below, btn_satellite for
        // hybrid, while the app and the preferences keep 3 and 2.
        assertEquals(R.id.btn_map, toolbarType.getCheckedRadioButtonId());
        click(R.id.setting_rg_kind_map, R.id.btn_hybrid);
        assertEquals(2, app.mMapType);
        assertEquals(2, prefs.getInt("map-type", -1));
        assertEquals(R.id.btn_satellite, toolbarType.getCheckedRadioButtonId());
        // A type chosen on the toolbar shows in the settings.
        toolbarType.findViewById(R.id.btn_map).performClick();
        ScreenSteps.idle();
        assertEquals(0, app.mMapType);
        assertEquals(R.id.btn_map, ((RadioGroup) settings.findViewById(R.id.setting_rg_kind_map)).getCheckedRadioButtonId());
    }

    @Test public void imperialUnitsAreStoredAndTheMeasuresAreGivenInThem() {
        assertEquals("24,809 m²", app.getTotalAreaString());
        // Length unit 2 is set first so that the reset to 0 asserted below is a visible change.
        prefs.edit().putInt("length-unit", 2).commit();
        click(R.id.setting_rg_measure_unit, R.id.btn_imperial);
        assertEquals(1, prefs.getInt("measure-unit", -1));
        assertEquals(1, app.mMeasureUnit);
        // The unit lists differ between the systems, so length and surface go back to the first unit.
        assertEquals(0, prefs.getInt("length-unit", -1));
        assertEquals(0, app.mLengthUnit);
        Spinner length = (Spinner) settings.findViewById(R.id.setting_spinner_length);
        assertEquals(app.getResources().getStringArray(R.array.imperial_length_units).length, length.getAdapter().getCount());
        String area = app.getTotalAreaString();
        assertTrue(area, area.endsWith(" sq ft"));
        // Every character except digits and dots is removed, so "267,042 sq ft" becomes 267042;
        // 24809 × 10.7639 ≈ 267041.6, within the tolerance of 10.
        assertEquals(24809 * 10.7639, Double.parseDouble(area.replaceAll("[^0-9.]", "")), 10);
        assertEquals("0.39 mile", app.getTotalPerimeterString());
    }

    @Test public void colourAndLineWidthAreStoredAndTakenByTheNextShape() {
        slide(R.id.setting_sb_area_color, 120);
        int green = prefs.getInt("area-color", 0);
        // The test expects a progress of 120 to give opaque-half green, and both the colour and
        // the raw progress are stored.
        assertEquals(Color.argb(127, 0, 255, 0), green);
        assertEquals(120, prefs.getInt("area-color-progress", -1));
        ImageView areaPreview = (ImageView) settings.findViewById(R.id.setting_iv_area_color_trans);
        assertEquals(green, ((ColorDrawable) areaPreview.getBackground()).getColor());
        MaterialSlider width = slide(R.id.setting_sb_line_width, 5);
        // A width progress of 5 is expected to store a line width of 6.
        assertEquals(6, prefs.getInt("line-width", -1));
        // Touching and letting go again without moving keeps the width.
        slide(R.id.setting_sb_line_width, width.getProgress());
        assertEquals(6, prefs.getInt("line-width", -1));
        // A new point starts the next shape, which must take the stored fill colour and width.
        main.addPolygonPoint(new LatLng(48.140, 11.580));
        ScreenSteps.idle();
        assertEquals(green, app.mCurrentPolygon.getFillColor());
        assertEquals(6, app.mCurrentPolygon.getStrokeWidth(), 0);
    }

    @Test public void sleepModeSwitchIsStoredAndLetsTheScreenSleep() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((main.getWindow().getAttributes().flags & keepOn) != 0);
        ((Switch) settings.findViewById(R.id.setting_switch_sleep_mode)).setChecked(false);
        assertFalse(prefs.getBoolean("sleep-mode", true));
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
    }

    @Test public void turnedToLandscapeTheSettingsLeaveNoRoomForTheNavigationBarNowAtTheSide() {
        // Portrait: the translucent navigation bar lies at the bottom.
        assertTrue(settings.getPaddingBottom() > 0);
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        // "+land" adds the landscape qualifier to the current configuration, and recreate rebuilds
        // the activity with it.
        RuntimeEnvironment.setQualifiers("+land");
        main.recreate();
        ScreenSteps.idle();
        // The fragment object read before recreating is expected to carry a new view, whose bottom
        // padding is then 0.
        assertNotSame(settings, fragment.getView());
        assertEquals(0, fragment.getView().getPaddingBottom());
    }

    @Test public void onAFirstStartTheDistanceLabelSlidersShowWhatTheMapDraws() {
        // Shapes draw their distance labels at size 14 and alpha 200 until the user changes them.
        assertEquals(14, ((MaterialSlider) settings.findViewById(R.id.setting_sb_dist_size)).getProgress() + 12);
        assertEquals(200, ((MaterialSlider) settings.findViewById(R.id.setting_sb_dist_alpha)).getProgress());
    }

    /** Android's own ResultReceiver.send, which posts to the receiver's handler (Robolectric's calls back on the sending thread). */
    @Implements(ResultReceiver.class)
    public static class AndroidResultReceiver {
        /**
         * Robolectric injects the ResultReceiver that this shadow stands for.
         */
        @RealObject private ResultReceiver receiver;

        @Implementation protected void send(int resultCode, Bundle resultData) {
            // The reflector calls the framework's own send and skips this shadow, so the result is
            // posted to the receiver's handler and reaches the UI only when the main looper runs.
            reflector(Real.class, receiver).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class) interface Real {
            @Direct void send(int resultCode, Bundle resultData);
        }
    }

    /**
     * The shadow applies to this test only.
     */
    @Config(shadows = AndroidResultReceiver.class)
    @Test public void downloadButtonFetchesTheFieldsTilesIntoTheCacheTheProgressReaches100AndTheCacheSizeGrows() throws Exception {
        File tiles = Constants.Dirs.getDiskCacheDir(app, "tiles");
        TextView cacheSize = (TextView) settings.findViewById(R.id.setting_tv_cache_size);
        // The cache starts empty because the tile cache singleton was cleared before launch.
        assertTrue(cacheSize.getText().toString().startsWith("0 B/"));
        settings.findViewById(R.id.setting_btn_map_offliner).performClick();
        // Android runs the started service: onCreate, then onStartCommand hands the intent to its worker thread.
        Intent started = shadowOf(app).getNextStartedService();
        // Checks that the intent resolves, through the manifest, to the tile fetching service.
        assertEquals(TileFetcherIntentService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        Robolectric.buildService(TileFetcherIntentService.class, started).create().startCommand(0, 1);
        // mValue is private, so it is read reflectively inside the wait below.
        Field progress = AwesomeRadialProgress.class.getDeclaredField("mValue");
        progress.setAccessible(true);
        ScreenSteps.waitFor(() -> {
            // Advancing the clock by one second per round lets the ring's animation reach its
            // final value; waitFor's own idle does not move the clock forward.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the progress ring's animation
            Dialog dialog = ScreenSteps.shownDialog();
            View ring = dialog != null ? dialog.findViewById(R.id.progress) : null;
            try {
                // The ring must exist in the dialog that is still showing and stand exactly at
                // 100.
                return ring != null && progress.getFloat(ring) == 100;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        ScreenSteps.press(ScreenSteps.shownDialog(), main.getString(R.string.hide));
        assertNull(ScreenSteps.shownDialog());
        // the field's tiles from zoom 17 to 21, 2 by 2 tiles at 17
        assertEquals(4 * (1 + 4 + 16 + 64 + 256), tiles.list().length);
        String shown = cacheSize.getText().toString();
        // The shown size must match the folder's size as formatted by BaseCache and must no longer
        // be zero.
        assertTrue(shown, shown.startsWith(BaseCache.bytesToHuman(Utils.getFolderSize(tiles)) + "/") && !shown.startsWith("0 B/"));
    }
}
