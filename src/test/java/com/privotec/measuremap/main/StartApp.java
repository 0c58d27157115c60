package com.privotec.measuremap.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.privotec.measuremap.R;
import com.privotec.measuremap.database.AwesomeTables;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalMapsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (its name does not end in Test, so the default test run leaves it out):
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the launcher activity as the launcher does, with the manifest's permissions granted, follows
 * it to the main screen, prints the texts the screen shows and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @After public void resetParse() { ParseTestReset.reset(); }

    @Test public void start() throws Exception {
        LocalMapsServer server = LocalMapsServer.start();
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            storeField(app, "Field", 48.137, 11.575);
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            View screen = launch(app).getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            screen.draw(canvas);
            System.out.println("Main screen:");
            for (String text : shownTexts(screen, new ArrayList<String>())) System.out.println("  " + text);
            // Dialogs shown over it (a first start asks whether the user needs help), centred as their windows are.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                View view = dialog.getWindow().getDecorView();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                canvas.save();
                canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
                System.out.println("Dialog over it:");
                for (String text : shownTexts(view, new ArrayList<String>())) System.out.println("  " + text);
            }
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** IntroActivity from the launcher's MAIN/LAUNCHER intent, then the activity it starts, until its session is loaded. */
    static MainActivity launch(App app) throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        return awaitSession(app, Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity())
                .setup().visible().get());
    }

    /** Runs the main looper until the main screen has loaded its session. */
    static MainActivity awaitSession(App app, MainActivity main) throws InterruptedException {
        // The map comes ready on the main looper and the session loads on background threads; the app
        // shows "N geometries loaded" when it is done.
        String loaded = app.getString(R.string.geometries_loaded);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            for (String text : shownTexts(main.getWindow().getDecorView(), new ArrayList<String>()))
                if (text.endsWith(loaded)) return main;
        }
        throw new AssertionError("The main screen did not load its session");
    }

    /**
     * A fresh start has an empty database, so one field is stored through the app's provider, with the
     * app's ids, as an earlier session would have left it.
     */
    static void storeField(App app, String title, double lat, double lng) {
        ContentResolver cr = app.getContentResolver();
        int polygonId = app.newGeoId();
        double[][] corners = {{0, 0}, {0, 0.002}, {0.0015, 0.002}, {0.0015, 0}, {0, 0}};
        for (int i = 0; i < corners.length; i++) {
            ContentValues point = new ContentValues();
            point.put("polygon_id", polygonId);
            point.put("point_id", app.newGeoId());
            point.put("p_index", i);
            point.put("latitude", lat + corners[i][0]);
            point.put("longitude", lng + corners[i][1]);
            point.put("desc_latitude", lat + corners[i][0]);
            point.put("desc_longitude", lng + corners[i][1]);
            cr.insert(AwesomeTables.Points.CONTENT_URI, point);
        }
        ContentValues polygon = new ContentValues();
        polygon.put("polygon_id", polygonId);
        polygon.put("title", title);
        polygon.put("description", "");
        polygon.put("shape", 0);
        polygon.put("num_points", corners.length);
        polygon.put("line_color", 0xfff44444);
        polygon.put("line_width", 5);
        polygon.put("area_color", 0x7f3f51b5);
        polygon.put("is_locked", 1);
        polygon.put("show_distances", 1);
        polygon.put("show_area_measure", 1);
        polygon.put("desc_text_size", 15);
        polygon.put("dist_text_size", 14);
        polygon.put("desc_alpha", 200);
        polygon.put("dist_alpha", 200);
        polygon.put("title_label_lat", lat + 0.00075);
        polygon.put("title_label_lon", lng + 0.001);
        polygon.put("parent_id", -1);
        cr.insert(AwesomeTables.Polygons.CONTENT_URI, polygon);
        app.saveLastGeoId();
    }

    /** The texts of the shown TextViews (Buttons among them) under the view, as "id: text". */
    static List<String> shownTexts(View view, List<String> texts) {
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            texts.add(id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
