package com.privotec.measuremap.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.R;
import com.privotec.measuremap.model.AwesomePolygon;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on the screens, for the screen tests (not a test itself). */
public final class ScreenSteps {
    private ScreenSteps() {
    }

    public static void grantPermissions(App app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
    }

    /** Runs the main looper until the condition holds; background work (loaders, AsyncTasks, HTTP) runs meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Waited 30 s in vain");
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The main screen as it opens with the permissions granted, once it has loaded its session. */
    public static MainActivity startMainScreen(App app) throws InterruptedException {
        grantPermissions(app);
        return StartApp.awaitSession(app, Robolectric.buildActivity(MainActivity.class).setup().visible().get());
    }

    /** A crosshair tap at each latitude, longitude pair; gives the shape drawn. */
    public static AwesomePolygon draw(MainActivity main, double... latLng) {
        for (int i = 0; i < latLng.length; i += 2) {
            main.addPolygonPoint(new LatLng(latLng[i], latLng[i + 1]));
            idle();
        }
        return ((App) main.getApplication()).mCurrentPolygon;
    }

    /** Taps an item of the navigation drawer. */
    static void drawerItem(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(View root, String text) {
        return find(root, TextView.class, v -> text.contentEquals(v.getText()));
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses the dialog's button that has the text. */
    static void press(Dialog dialog, String buttonText) {
        find(dialog.getWindow().getDecorView(), Button.class, b -> buttonText.contentEquals(b.getText())).performClick();
        idle();
    }

    /** A finger drags the view sideways and lets go. */
    static void drag(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 30 * i, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 150, y, 0));
        idle();
    }
}
