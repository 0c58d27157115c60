package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeRadialProgress;
import com.privotec.measuremap.custom.ColorPickerButtonView;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.fragments.ExportDialogFragment;
import com.privotec.measuremap.fragments.PincistionDialogFragment;
import com.privotec.measuremap.fragments.SettingsFragment;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import java.io.File;
import java.util.regex.Pattern;

/**
 * Shared base for the main map screen. It handles menu actions, dialogs, search queries, snackbar
 * messages and clearing stored data.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator,
        View.OnClickListener, View.OnLongClickListener,
        ActivitySettingsCommunicator,
        GoogleMap.SnapshotReadyCallback, LoaderManager.LoaderCallbacks<Cursor>,
        ActivitySearchDropdownCommunicator, AwesomeSlidingPanelLayout.OnPanelSlideListener,
        GoogleMap.OnCameraChangeListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        com.rey.material.widget.Switch.OnCheckedChangeListener,
        DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

    private static final Pattern patternLatLng = Pattern.compile("^(\\-?\\d+(\\.\\d+)?)\\s*,\\s*(\\-?\\d+(\\.\\d+)?)$");

    MaterialDialog statsDialog;
    TextView tvStats1, tvStats2;
    AwesomeRadialProgress skillProgress;
    private Dialog aboutDialog;
    protected App app;
    private SettingsFragment mSettingsFragment;
    private PincistionDialogFragment mPincisionDialog;
    private AwesomeMapFragment mMapFragment;

    @Bind(R.id.main_above_rl)
    RelativeLayout rlMainAbove;

    @Bind(R.id.main_color_picker)
    ColorPickerButtonView mColorPicker;


    @Bind(R.id.toolbar_et_search)
    RobotoEditText etSearch;

    @Override
    public void onColorsChanged() {
        // Either target may not exist yet, so each is refreshed only when present.
        if (mColorPicker != null) {
            mColorPicker.update();
        }
        if (mSettingsFragment != null) {
            mSettingsFragment.reloadColors();
        }
    }

    private void updateMenuIcon() {
    }

    public boolean onMenuItemSelected(MenuItem menuItem, int itemId) {
        if (itemId == R.id.menu_polygons) {
            showGeometriesList();
        } else if (itemId == R.id.menu_lock_polygon) {
            showLockPolygonDialog(app.mCurrentPolygon);
        } else if (itemId == R.id.menu_focus_all) {
            app.focusOnCurrentPolygons();
        } else if (itemId == R.id.menu_snapshot) {
            takeSnapshot();
        } else if (itemId == R.id.menu_snapshot_gellery) {
            showSnapshotGallery();
        } else if (itemId == R.id.menu_clear_pins) {
            showClearPinsDialog();
        } else if (itemId == R.id.menu_load) {
            startLoadActivity();
        } else if (itemId == R.id.menu_save) {
            // Save, like export, is refused when there are neither polygons nor spots.
            if (!app.hasPolygons() && !app.hasSpots()) {
                showErrorMessage(getString(R.string.nothing_to_save));
            } else {
                startSaveActivity();
            }
        } else if (itemId == R.id.menu_export) {
            export();
        } else if (itemId == R.id.menu_undo) {
            undo();
        } else if (itemId == R.id.menu_redo) {
            redo();
        } else if (itemId == R.id.menu_help) {
            startHelpActivity();
        } else if (itemId == R.id.menu_about) {
            showAbout();
        } else if (itemId == R.id.menu_stats) {
            showStats();
        } else if (itemId == R.id.menu_buy_next) {
            showBuyMeasureMapDialog();
        }
        // Every id counts as handled, including ids not listed here.
        return true;
    }

    private void showStats() {
        long totalPolys = app.getTotalPolygonsCount();
        long totalPoints = app.getTotalPointsCount();
        String hextColor = "#" + Utils.getHexFromColor(app.themeColor);
        String text;
        // The resource may hold the escaped form "%%s". The regex turns each one into a real "%s"
        // placeholder before formatting. The four arguments are the theme colour, the polygon
        // count, the theme colour again and the point count, and the result is rendered as HTML
        // below.
        text = String.format(getString(R.string.stats_text).replaceAll("%%s", "%s"), hextColor, totalPolys + "", hextColor, totalPoints + "");
        Logger.i("MainActivity", "stats2= " + text);

        Resources res = getResources();
        String[] skills = res.getStringArray(R.array.skill_levels);
        int[] ps = res.getIntArray(R.array.skill_xp);
        int lvl = 1;
        int prevXP = 0, nextXP = 0;
        String level = "";
        // Picks the first threshold in skill_xp above totalPoints and keeps the one before it as
        // prevXP. With skill_xp {100, 500, 2000} and 300 points, the loop stops at i = 1: prevXP =
        // 100, nextXP = 500, level = skills[1]. If no threshold is above totalPoints, the last
        // entry is used. skill_levels must hold at least as many entries as skill_xp.
        for (int i = 0; i < ps.length; i++) {
            lvl++;
            if (i > 0) {
                prevXP = ps[i - 1];
            }
            nextXP = ps[i];
            level = skills[i];
            if (nextXP > totalPoints) {
                break;
            }
        }
        // The dialog and its views are built once and reused. Only the texts and progress are
        // refreshed on each call.
        if (statsDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View root = inflater.inflate(R.layout.stats_dialog, null);
            tvStats1 = (TextView) root.findViewById(R.id.stats_info);
            tvStats2 = (TextView) root.findViewById(R.id.skill_level);

            skillProgress = (AwesomeRadialProgress) root.findViewById(R.id.skill_level_progress);
            skillProgress.setShowValueAsPrimaryText(false);
            skillProgress.setMaxValue(1000);
            skillProgress.setDuration(1500);
            skillProgress.setSecondaryTextShown(false);

            statsDialog = new MaterialDialog.Builder(this).setTitle(R.string.stats).setCustomView(root)
                    .setCancelOnTouchOutside(true).setPositiveButton(R.string.ok, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            return true;
                        }
                    }).create();
        }
        // Above 10000 points the radial progress is hidden instead of showing a level ratio.
        if (totalPoints > 10000) {

            skillProgress.setVisibility(View.GONE);
        } else {
            skillProgress.setPrimaryText(totalPoints + "/" + nextXP);
            skillProgress.setCurrentValue(0);
        }
        tvStats1.setText(Html.fromHtml(text));
        tvStats2.setText(level);
        statsDialog.show();

        if (totalPoints <= 10000) {
            // Progress is measured on the 0..1000 scale set by setMaxValue. With prevXP 100,
            // nextXP 500 and 300 points it is (300 - 100) / (500 - 100) * 1000 = 500. It is set
            // after show(), once the value has been reset to 0 above.
            skillProgress.setProgress((int) (((float) totalPoints - (float) prevXP) / ((float) nextXP - (float) prevXP) * 1000.0));
        }

    }

    private void startSaveActivity() {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.putExtra("/filebrowserisload", false);
        // The request code separates the save launch from the load launch when the browser's
        // result comes back.
        startActivityForResult(i, 202);
    }

    private void startLoadActivity() {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.putExtra("/filebrowserisload", true);
        startActivityForResult(i, 201);
    }

    private void startHelpActivity() {
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    public LatLng getCrosshairPosition() {
        return getCrosshairCenter();
    }

    public void export() {
        if (!app.hasPolygons() && !app.hasSpots()) {
            showErrorMessage(getString(R.string.nothing_to_export));
        } else {
            ExportDialogFragment.newInstance().show(getSupportFragmentManager(), "export-dialog");
        }
    }

    public void undo() {
        doUndo();
    }

    public void redo() {
        doRedo();
    }

    private void showPincisionDialog() {
        // Requires a current polygon with at least one point.
        if (!app.hasPolygons() || app.mCurrentPolygon == null || app.mCurrentPolygon.getPointsCount() <= 0) {
            showErrorMessage(getString(R.string.pincision_invalid_op));
            return;
        }
        // The fragment is created once and retained across configuration changes. Later calls
        // reset and reuse the same instance.
        if (mPincisionDialog == null) {
            mPincisionDialog = new PincistionDialogFragment();
            mPincisionDialog.setRetainInstance(true);
        } else {
            mPincisionDialog.reset();
        }
        mPincisionDialog.show(getSupportFragmentManager(), "pincision-frag");
        etSearch.clearFocus();
    }

    private void showClearPinsDialog() {
        if (app.hasPolygons() || app.hasSpots()) {
            new MaterialDialog.Builder(this)
                    .setTitle(getString(R.string.clear_map))
                    .setMessage(getString(R.string.clear_map_msg))
                    .setCancelOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            // The map is cleared first and the stored tables and tile cache
                            // afterwards. Declining leaves everything untouched.
                            playSound(R.raw.zap);
                            clearMap();
                            clearTablesAndCache();
                            return true;
                        }
                    }).setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                @Override
                public boolean onClick(MaterialDialog dialog, int id) {
                    return true;
                }
            }).create().show();
        }
    }

    private void showLockPolygonDialog(final AwesomePolygon pInfo) {
        if (pInfo != null) {
            final View v = getLayoutInflater().inflate(R.layout.dialog_polygon_lock, null);
            final EditText et = (EditText) v.findViewById(R.id.polygon_dialog_et);
            final Switch swLock = (Switch) v.findViewById(R.id.polygon_dialog_switch_lock);
            final Switch swClose = (Switch) v.findViewById(R.id.polygon_dialog_switch_close);
            if (pInfo.isTitleSet() && pInfo.title != null && !pInfo.title.equals("")) {
                et.setText(pInfo.title);
            }
            swLock.setChecked(true);
            swClose.setChecked(true);
            final MaterialDialog d = new MaterialDialog.Builder(this)
                    .setCancelOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.lock), new MaterialDialog.OnClickListener() {


                        @Override
                        public boolean onClick(MaterialDialog dialog, int which) {
                            // Read before the title changes, so the hole check below knows whether
                            // the user named the polygon before this dialog.
                            boolean wasTitleSet = pInfo.isTitleSet();
                            String toTitle = et.getText().toString();
                            // Saving is paused while title, closed and locked state change, then
                            // done once with saveToDB, so the changes are written together.
                            pInfo.disableSaveToDB();
                            // A blank or whitespace-only entry keeps the existing title.
                            pInfo.title = toTitle.trim().equals("") ? pInfo.title : toTitle;
                            pInfo.setClosed(swClose.isChecked());
                            pInfo.setLocked(swLock.isChecked(), false);
                            pInfo.enableSaveToDB();
                            pInfo.saveToDB();
                            cancelPointSelection();

                            // After a lock the current polygon is dropped, so the next drawing
                            // starts a new polygon instead of extending this one.
                            if (swLock.isChecked()) {
                                // check for insider polygon
                                checkIfPolygonContained(pInfo, wasTitleSet);
                                app.mCurrentPolygon = null;
                                updateCrosshair();
                            }
                            hideSoftKeyboard(et);
                            updatePolygonMeasuresBox();
                            clearPreview();
                            mMapFragment.drawingStarted = false;
                            if (mMapFragment.crosshairOp == 9) {
                                setCrosshairOperation(0);
                            }

                            return true;
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int which) {
                            // The cancel button and the cancel listener below both restore the
                            // crosshair mode saved before the mode change. A dismissal by back or
                            // outside touch therefore ends the same way as pressing cancel.
                            if (mMapFragment.isChangingMode) {
                                mMapFragment.isChangingMode = false;
                                setCrosshairOperation(mMapFragment.prevCrosshairOp, false);
                                updateSlideMeModeIcon();
                            }
                            hideSoftKeyboard(et);
                            return true;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mMapFragment.isChangingMode) {
                                mMapFragment.isChangingMode = false;
                                setCrosshairOperation(mMapFragment.prevCrosshairOp, false);
                                updateSlideMeModeIcon();
                            }
                            hideSoftKeyboard(et);
                        }
                    }).setCustomView(v).create();
            d.show();
            showSoftKeyboard(et);
        } else
            showErrorMessage(getString(R.string.no_current_polygon));
    }

    /**
     * The crosshair operation is reset to 0 before the app state is cleared.
     */
    private void clearMap() {
        setCrosshairOperation(0, true);
        app.clearMap();
    }

    public void showMessage(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showSnackBar(int stringId) {
        showSnackBar(getString(stringId));
    }

    private void showSnackBar(CharSequence text) {
        // The action has an empty listener, so tapping it only dismisses the snackbar. The
        // duration is given in milliseconds.
        showSnackBar(text, getString(R.string.dismiss), 5000,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    private void showSnackBar(CharSequence text, String actionText, int duration, View.OnClickListener onClickListener) {
        // The snackbar is anchored to rlMainAbove and tinted with the current theme colour.
        Snackbar snack = Snackbar.make(rlMainAbove, text, duration);
        snack.getView().setBackgroundColor(app.themeColor);
        snack.setAction(actionText, onClickListener).setActionTextColor(Color.YELLOW).show();
    }

    public void showErrorMessage(CharSequence text) {
        showSnackBar(Html.fromHtml("<span style=\"color:red\">" + text + "</span>"));
    }

    /**
     * Offers to turn poly into a hole of the first other polygon that contains it. Returns true as
     * soon as that prompt is shown, not when the user answers. Holes and null are never checked.
     */
    private boolean checkIfPolygonContained(final AwesomePolygon poly, final boolean wasTitleSet) {
        if (poly == null || poly.isHole) {
            return false;
        }
        // Iteration over the geometries runs under app.mLocker. The hole conversion happens later
        // in the dialog callback, outside this lock.
        synchronized (app.mLocker) {
            for (final AwesomePolygon polyParent : app.mGeometries.getPolygons()) {
                // Skips the polygon itself, so it is never reported as containing itself.
                if (polyParent.equals(poly)) {
                    continue;
                }
                if (polyParent.contains(poly)) {
                    new MaterialDialog.Builder(this)
                            .setTitle(getString(R.string.insider))
                            .setMessage(getString(R.string.insider_msg))
                            .setCancelOnTouchOutside(true)
                            .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialog, int id) {
                                    poly.disableSaveToDB();
                                    poly.setIsHole(polyParent, true, false);
                                    if (!wasTitleSet) {
                                        // The default hole label uses the polygon count at the
                                        // moment the user confirms. A title the user set before
                                        // locking is kept.
                                        poly.setLabelTitle("Hole-" + (app.mGeometries.getPolygonsCount()));
                                    }
                                    poly.enableSaveToDB();
                                    poly.saveToDB();
                                    updatePolygonMeasuresBox();
                                    return true;
                                }
                            }).setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            return true;
                        }
                    }).create().show();
                    return true;
                }
            }
        }
        return false;
    }

    private void showAbout() {
        // Built lazily on first use. The isShowing check stops a second tap from showing it twice.
        if (aboutDialog == null) {
            aboutDialog = getAboutDialog();
        }
        if (!aboutDialog.isShowing()) {
            aboutDialog.show();
        }
    }

    protected MaterialDialog getAboutDialog() {
        View v = getLayoutInflater().inflate(R.layout.about, null);
        v.findViewById(R.id.about_contact_dev_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "developer@company.example", null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AskDev (" + getString(R.string.app_name) + ")");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_developer)));
            }
        });
        v.findViewById(R.id.about_feedback_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getString(R.string.email_support), null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback) + " (" + getString(R.string.app_name) + " - Android)");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback)));
            }
        });

        v.findViewById(R.id.about_rate_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToGooglePlay();
            }
        });

        v.findViewById(R.id.about_whats_new_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWhatsNewDialog().show();
            }
        });
        v.findViewById(R.id.about_website_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.website)));
                startActivity(i);
            }
        });
        // If the package lookup fails, the version label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) v.findViewById(R.id.about_version_name)).setText("v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new MaterialDialog.Builder(this)
                .setCancelOnTouchOutside(true)
                .setCustomView(v)
                .setNegativeButton(R.string.close, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(MaterialDialog dialogInterface, int i) {
                        return true;
                    }
                }).create();
    }

    protected void goToGooglePlay() {
        Utils.goToMarket(this, "com.privotec.agromeasuremappro");
    }

    private void checkGpsEnabled() {
        if (!Utils.isGpsEnabled(this)) {
            new MaterialDialog.Builder(this)
                    .setTitle(getString(R.string.gps_disabled))
                    .setMessage(getString(R.string.msg_gps_off))
                    .setCancelOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.yes), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            return true;
                        }
                    }).setNegativeButton(getString(R.string.no), new MaterialDialog.OnClickListener() {
                @Override
                public boolean onClick(MaterialDialog dialog, int id) {
                    return true;
                }
            }).create().show();
        }
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // The bitmap is written by SnapshotSaver as an AsyncTask, off the UI thread.
        new SnapshotSaver().execute(bitmap);
    }

    @Override
    public void queryPlaces(String query, int queryType) {
        // Accepts "lat,lon" as two decimals with optional minus signs and optional spaces around
        // the comma. DMS text only logs, and anything else goes to a place search.
        if (patternLatLng.matcher(query).matches()) {
            try {
                final String[] coor = query.split(",");
                Logger.i("MainActivity", "here's the LatLng pattern");
                double lat = Double.parseDouble(coor[0]);
                double lon = Double.parseDouble(coor[1]);
                // Latitude must lie strictly inside -86..86 and longitude inside -180..180
                // inclusive. Coordinates outside this range are ignored without a message.
                if (lat < 86 && lat > -86 && lon <= 180 && lon >= -180) {
                    app.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 19));
                    resetCrosshair();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (patternDms.matcher(query).matches()) {
            Logger.i("MainActivity", "here's the DMS pattern");
        } else {
            Logger.i("MainActivity", "here's the place pattern");
            Bundle data = new Bundle();
            data.putString("query", query);
            // queryType doubles as the loader id. Restarting replaces any earlier loader with that
            // id, so a new query supersedes the previous one's results.
            getSupportLoaderManager().restartLoader(queryType, data, this);
        }
    }

    private void syncAll() {
        try {
            // Any failure while restarting the loader is swallowed.
            getSupportLoaderManager().restartLoader(200, null, this);
        } catch (Exception e) {
        }
    }

    /**
     * Null selections delete every row in each table. Cache files are removed one level deep only,
     * and listFiles returns null when the directory cannot be read.
     */
    private void clearTablesAndCache() {

        getContentResolver().delete(AwesomeTables.Polygons.CONTENT_URI, null, null);
        getContentResolver().delete(AwesomeTables.Points.CONTENT_URI, null, null);
        getContentResolver().delete(AwesomeTables.Spots.CONTENT_URI, null, null);
        File mbTilesDir = Constants.Dirs.getMBTilesCacheDir(app);
        if (mbTilesDir != null && mbTilesDir.exists()) {
            File[] listFiles = mbTilesDir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File f : listFiles) {
                    f.delete();
                }
            }
        }
    }
}
