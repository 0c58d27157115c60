/*
 * Runs the first-launch walkthrough: six slides built on AppIntro, three of which explain and
 * request a runtime permission (storage, fine location, accounts). init decides whether to show
 * the slides at all. It goes straight to MainActivity when every permission is already held and
 * the pre-M first-install case does not apply. The skip and done handlers pass through the same
 * permission gate. There a refusal leads to a dialog that either closes this screen or restarts
 * the activity so the requests are made again.
 */
package com.privotec.measuremap.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.IndicatorController;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.fragments.IntroFragment;
import com.privotec.measuremap.utils.Utils;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends AppIntro {

    private final static String TAG = "IntroActivity";
    /**
     * Adds all slides and their permission requests before deciding whether to show them, so the
     * slide count is the same whichever branch runs. Example: where hasMarshmallow is true and
     * location is denied, allPermissionsGranted is false and the intro is styled and shown. With
     * all three granted, the activity finishes and MainActivity opens.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        addSlide(IntroFragment.newInstance("Meet the Crosshair", "This is " +
                "your primary tool around the app, move it to the desired location and tap on it to place" +
                " points over the map.", R.drawable.intro_crosshair, colorPrimary, -1, -1));
        addSlide(IntroFragment.newInstance("Magic Menu", "The 'Magic Menu' sets the current operation " +
                "and behavior of the Crosshair, whether you want to add, " +
                "move, insert or remove a point from the polygon or even draw shapes like " +
                "circles and rectangles. \n", R.drawable.anim_intro_magic_menu, colorPrimary, -1, -1));

        addSlide(IntroFragment.newInstance("Storage", "We need this permission to load, save and export " +
                "files on your device like:\n\nMMP, KML, KMZ, CSV, GPX, PDF and MBTiles formats.",
                R.drawable.intro_files, colorPrimary, -1, -1));
        // The numbers 3, 4 and 5 are the order, counted from one, in which the storage, location
        // and account slides are added, so inserting or moving a slide means updating them.
        shouldAskPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
        addSlide(IntroFragment.newInstance("Location Permission", "We need to locate your " +
                "device to show your current GPS location on the map. \n",
                R.drawable.intro_my_location, colorPrimary, -1, -1));
        shouldAskPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 4);

        addSlide(IntroFragment.newInstance("Get Account Permission",
                "We need your account to save your Search History, Stats and other data and sync them across all your devices. \n"
                , R.drawable.intro_account, colorPrimary,
                -1, -1));
        shouldAskPermission(android.Manifest.permission.GET_ACCOUNTS, 5);

        addSlide(IntroFragment.newInstance("All Done", "Enjoy measuring your world on a whole " +
                "different level. \n", R.drawable.feature_logo,
                colorPrimary, -1, -1));

        // A missing key reads as true, so until this preference exists a device below M sees the
        // intro even when allPermissionsGranted returns true.
        SharedPreferences sp = getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);
        boolean isFirstInstall = sp.getBoolean("is-first-install", true);

        if (!allPermissionsGranted() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M  && isFirstInstall)) {
            setZoomAnimation();
            setCustomIndicator(new AwesomeIndicator());
            showSkipButton(false);
            // Applied under the same hasMarshmallow test that gates the permission requests in
            // shouldAskPermission.
            if (Utils.hasMarshmallow())
                getPager().setScrollDurationFactor(5d);
        } else {
            launchMainActivity();
        }
    }

    @Override
    public void onSkipPressed() {
        // Same gate as onDonePressed: without all permissions the user cannot leave the intro for
        // MainActivity, only reach the dialog.
        if (Utils.hasMarshmallow()) {
            if (allPermissionsGranted())
                launchMainActivity();
            else
                showPermissionsDialog();
        } else {
            launchMainActivity();
        }
    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onDonePressed() {
        if (Utils.hasMarshmallow()) {
            if (allPermissionsGranted())
                launchMainActivity();
            else
                showPermissionsDialog();
        } else {
            launchMainActivity();
        }
    }

    @Override
    public void onSlideChanged() {
    }

    /**
     * Supplies a CircleIndicator as AppIntro's page indicator. newInstance must run before
     * initialize, because initialize binds the stored mIndicator to the pager. The selection and
     * colour callbacks stay empty because the bound indicator follows the pager by itself.
     */
    private class AwesomeIndicator implements IndicatorController {
        CircleIndicator mIndicator;

        @Override
        public View newInstance(Context context) {
            mIndicator = (CircleIndicator) View.inflate(context, R.layout.page_indicator, null);
            return mIndicator;
        }

        @Override
        public void initialize(int slideCount) {
            mIndicator.setViewPager(getPager());
        }

        @Override
        public void selectPosition(int index) {

        }

        @Override
        public void setSelectedIndicatorColor(int color) {

        }

        @Override
        public void setUnselectedIndicatorColor(int color) {

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean allPermissionsGranted() {

        // Must list the same three permissions the slides ask for. It returns true without
        // checking when Utils.hasMarshmallow() is false.
        return !Utils.hasMarshmallow() || ((checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));
    }


    /**
     * Registers a request with AppIntro for one permission tied to a slide, but only when
     * hasMarshmallow is true and the permission is not yet granted. It returns whether it
     * registered one.
     */
    private boolean shouldAskPermission(String per, int slide) {
        boolean should = false;
        if (Utils.hasMarshmallow() && (checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED)) {
            should = true;
            askForPermissions(new String[]{per}, slide);
        }
        return should;
    }
    /**
     * Both buttons finish this activity. The positive one then starts a new IntroActivity, whose
     * init checks the permissions again and re-registers requests for those still missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionsDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(IntroActivity.this)
                .setTitle(R.string.permissions_needed)
                .setMessage("You need to allow all permissions in order to proceed, otherwise the app will not work")
                .setNegativeButton(R.string.terminate,
                        new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id) {
                                IntroActivity.this.finish();
                                return true;
                            }
                        })
                .setPositiveButton(R.string.ok,
                        new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id) {
                                IntroActivity.this.finish();
                                startActivity(new Intent(IntroActivity.this, IntroActivity.class));

                                return true;
                            }
                        })
                .create();
        dialog.show();
    }

    /**
     * finish only schedules this activity's end, so startActivity after it still runs from this
     * context, and the intro is not left behind MainActivity.
     */
    private void launchMainActivity() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
