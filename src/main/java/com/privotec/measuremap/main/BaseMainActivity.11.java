package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeGeometriesList;
import com.privotec.measuremap.custom.AwesomeMagicButton;
import com.privotec.measuremap.custom.CrosshairRelativeLayout;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.fragments.MagicMenuPopupWindow;
import com.privotec.measuremap.fragments.SearchDropdownFragment;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Place;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.places.AwesomePlacesCursor;
import com.privotec.measuremap.places.PlaceProvider;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.TextIconGenerator;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;
import com.shaji.android.custom.robototextview.widget.RobotoEditText;
import com.sothree.slidinguppanel.AwesomeSlidingUpPanel;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@TargetApi(12)
public abstract class BaseMainActivity extends BaseActivity implements
        ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener,
        ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback,
        LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator,
        AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener,
        DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

    /* REFERENCES TO UI */
    @Bind(R.id.search_clear_ib) ImageButton ibClearSearch;
    @Bind(R.id.crosshair_rl) CrosshairRelativeLayout rlCrosshair;
    @Bind(R.id.slideme_rl) AwesomeMagicButton mSlideMeBtn;
    @Bind(R.id.toolbar_et_search) RobotoEditText etSearch;
    @Bind(R.id.autosave_tv) TextView tvAutosave;
    @Bind(R.id.toolbar_top_vs) ViewSwitcher vsToolbarControls;

    protected App app;
    protected SharedPreferences privatePrefs;


    /* MAP STUFF */
    private AwesomeMapFragment mMapFragment;
    private TextIconGenerator locationIcon;

    /* SEARCH STUFF */
    SearchDropdownFragment mSearchFragment;
    MagicMenuPopupWindow mMagicMenuPopup;

    public interface OnCrosshairMoveFinishedListener {
        public void onMoveFinished();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle query) {
        CursorLoader cLoader = null;
        Logger.i("MainActivity", "onCreateLoader - id=" + id);
        switch (id) {
            case 1:
                // Loader ids 1, 2 and 3 pass the "query" string from the bundle as the only
                // selection argument, so those ids need a bundle that holds it.
                cLoader = new CursorLoader(app, PlaceProvider.SEARCH_URI, null,
                        null, new String[] {query.getString("query")}, null);
                break;
            case 2:
                // The loading flag is set here and cleared in onLoadFinished for id 2, so the
                // suggestion list shows progress only while a query runs.
                mSearchFragment.setLoading(true);
                cLoader = new CursorLoader(app, PlaceProvider.SUGGESTION_URI, null,
                        null, new String[] {query.getString("query")}, null);
                break;
            case 3:
                cLoader = new CursorLoader(app, PlaceProvider.DETAILS_URI, null,
                        null, new String[] {query.getString("query")}, null);
                break;
            case 200:
                cLoader = new CursorLoader(app, AwesomeTables.Polygons.SYNC_ALL_URI, null, null, null, null);
                break;
            // With no current polygon this returns a null loader, and the autosave label keeps its
            // old text.
            case 300:
                if(app.mCurrentPolygon != null) {
                    tvAutosave.setText(getString(R.string.saving) + "...");
                    cLoader = new CursorLoader(app, AwesomeTables.Polygons.SYNC_CURRENT_URI,
                            null, null, null, null);
                }
                break;
            case 301:
                cLoader = new CursorLoader(app, AwesomeTables.Polygons.getSyncUri(query.getInt("polygonId")),
                        null, null, null, null);
                break;
            case 400:
                cLoader = new CursorLoader(app, AwesomeTables.Polygons.CONTENT_URI, AwesomeTables.STAR,
                        null, null, null);
                break;
        }
        return cLoader;
    }

    /**
     * Ids 1 and 3 share one handler, so a place search and a place detail lookup both end as
     * markers on the map.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        switch (loader.getId()) {
            case 1:
            case 3:
                showAndSaveLocations(c);
                break;
            case 2:
                mSearchFragment.setLoading(false);
                mSearchFragment.showSuggestions(c);
                break;
            case 300:
            case 301:
                // "HH:mm" gives a 24-hour time such as "14:05" after the autosaved text.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                tvAutosave.setText(getString(R.string.autosaved) + " " +
                        sdf.format(Calendar.getInstance().getTime()));
                break;
            case 400:
                // The serial executor runs session loads one after another, so two deliveries of
                // id 400 never build the session at the same time.
                new CursorSessionLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, c);
                break;
        }
    }

    /**
     * Only files with an MBTiles name are tried, and the count holds only layers for which
     * addMBTilesLayer returned non-null.
     */
    private int loadMBTiles() {
        int count = 0;
        File dir = Constants.Dirs.getMBTilesCacheDir(app);
        if(dir.exists()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                if(Utils.isMBTiles(f.getName())) {
                    if(app.addMBTilesLayer(f) != null)
                        count ++;
                }
            }
        }
        return count;
    }

    /**
     * Loads spots from the database, adds them to the given list and creates them
     */
    private int loadAndCreateSpots(AwesomeGeometriesList geometries) {
        int count = 0;
        Cursor c = null;
        try {
            c = getContentResolver().query(AwesomeTables.Spots.CONTENT_URI,
                    AwesomeTables.STAR, null, null, null);
            // A failing row is caught inside the loop, so one bad spot does not stop the rest from
            // loading.
            if(c != null && c.moveToFirst()) {
                do {
                    try {
                        Spot spot = DatabaseManager.getSpotFromCursor(app, c);
                        // The spot is added to the list before create(), so a spot whose create()
                        // throws stays in the list but is left out of the count.
                        geometries.add(spot);
                        spot.create();
                        count ++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }while(c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is closed even when the query or a row
            // throws.
            if(c != null)
                c.close();
        }
        return count;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showAndSaveLocations(Cursor cursor) {
        if(cursor != null) {
            // This cast needs the loader's cursor to be a CursorWrapper around an
            // AwesomePlacesCursor, as the place provider returns for ids 1 and 3.
            AwesomePlacesCursor placesCursor = (AwesomePlacesCursor) ((CursorWrapper) cursor).getWrappedCursor();
            if(locationIcon == null)
                locationIcon = new TextIconGenerator(this);
            hideSearchView();
            // Markers from an earlier search are removed from the map before the list is cleared,
            // so only the newest results are shown.
            if(mMapFragment.searchResults == null) {
                mMapFragment.searchResults = new ArrayList<Marker>();
            } else {
                for(Marker m : mMapFragment.searchResults) {
                    m.remove();
                }
                mMapFragment.searchResults.clear();
            }
            // The style is set again on each call so that changes to the alpha and size
            // preferences take effect. The defaults are 200 and 15.
            locationIcon.setStyle(5);
            locationIcon.setAlpha(privatePrefs.getInt("description-alpha", 200));
            locationIcon.setTextSize(privatePrefs.getInt("description-size", 15));
            ArrayList<LatLng> points = new ArrayList<>();
            for (Place place : placesCursor.getPlaces()) {

                Marker m;
                LatLng point = place.toLatLng();
                points.add(point);
                String search = place.getAddress();
                m = addLabelToPosition(search, point, locationIcon, false);
                mMapFragment.searchResults.add(m);
                // Each result is sent to analytics and stored in search history, and the history
                // list is refreshed once after the loop.
                app.addSearchToAnalytics(place);
                AwesomeTables.SearchHistory.addSearchHistory(getContentResolver(), search, point);
            }
            mSearchFragment.updateHistory();

            app.focusOnPoints(points, true);
            resetCrosshair();
        }
    }

    @Override
    public void showLocation(LatLng point) {
        // The coordinates become the label, for example "48.85, 2.35".
        showLocation(point, point.latitude + ", " + point.longitude);
    }

    @Override
    public void showLocation(LatLng point, String search) {
        if(point != null) {
            Marker m;
            hideSearchView();
            if(locationIcon == null)
                locationIcon = new TextIconGenerator(this);
            if(mMapFragment.searchResults == null) {
                mMapFragment.searchResults = new ArrayList<Marker>();
            } else {
                for(Marker m1 : mMapFragment.searchResults) {
                    m1.remove();
                }
                mMapFragment.searchResults.clear();
            }
            locationIcon.setStyle(5);
            locationIcon.setAlpha(privatePrefs.getInt("description-alpha", 200));
            locationIcon.setTextSize(privatePrefs.getInt("description-size", 15));
            m = addLabelToPosition(search, point, locationIcon, false);
            mMapFragment.searchResults.add(m);

            app.focusOnPoint(point, true);
            resetCrosshair();
            mSearchFragment.updateHistory();
        }
    }

    private void showSearchView() {
        AwesomeSlidingUpPanel.PanelState state = mSearchFragment.getPanelState();
        Logger.i("MainActivity", "showing search view " + state);
        // Child 1 of the toolbar switcher holds the search controls, and child 0 holds the normal
        // controls.
        if(vsToolbarControls.getDisplayedChild() != 1)
            vsToolbarControls.setDisplayedChild(1);
        // Nothing changes while the panel is already expanded, so reopening does not send a second
        // suggestion query.
        if(state != null && state != AwesomeSlidingUpPanel.PanelState.EXPANDED) {
            String s = etSearch.getText().toString();
            // Blank or space-only text shows child 0 and hides the clear button. Other text shows
            // the suggestions (child 1) and queries with loader id 2.
            if(s != null && s.trim().equals("")) {
                if(mSearchFragment.getDisplayedChild() != 0)
                    mSearchFragment.setDisplayedChild(0);
                ibClearSearch.setVisibility(View.GONE);
            } else if(s != null){
                ibClearSearch.setVisibility(View.VISIBLE);
                if(mSearchFragment.getDisplayedChild() != 1)
                    mSearchFragment.setDisplayedChild(1);
                queryPlaces(s, 2);
            }
            mSearchFragment.showSearch();
        }
    }

    @Override
    public void hideSearchView() {
        Logger.i("MainActivity", "Hiding search dropdown  - " + vsToolbarControls.getDisplayedChild());
        // The keyboard is hidden for the search field and then for whatever has focus after
        // clearFocus, since focus can move to another view.
        hideSoftKeyboard(etSearch);
        etSearch.clearFocus();
        hideSoftKeyboard();
        AwesomeSlidingUpPanel.PanelState state = mSearchFragment.getPanelState();
        if(vsToolbarControls.getDisplayedChild() != 0)
            vsToolbarControls.setDisplayedChild(0);
        if(state != null && state == AwesomeSlidingUpPanel.PanelState.EXPANDED) {
            mSearchFragment.hideSearch();
        }
    }

    /**
     * Child 2 of the search fragment is the geometries list.
     */
    private void showGeometriesList() {
        if(vsToolbarControls.getDisplayedChild() != 1)
            vsToolbarControls.setDisplayedChild(1);
        if(mSearchFragment.getDisplayedChild() != 2)
            mSearchFragment.setDisplayedChild(2);
        mSearchFragment.updateGeometries();
        mSearchFragment.showDropdown();
    }

    private void showSlideMeMenu() {
        // The sound and the popup run only when the menu is not already open, so repeated taps do
        // not stack them.
        if(!mMagicMenuPopup.isShown()) {
            playSound(R.raw.slide);
            mMagicMenuPopup.show(mSlideMeBtn);
        }
    }


    private void hideSlideMeMenu() {
        mMagicMenuPopup.hide();
    }

    @Override
    public void hideSoftKeyboard() {
        hideSoftKeyboard(this.getCurrentFocus());
    }

    /**
     * A null view, for example when nothing has focus, does nothing.
     */
    public void hideSoftKeyboard(View v) {
        if(v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
        }
    }

    private void showSoftKeyboard(View editText) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public EditText getSearchEditText() {
        return etSearch;
    }

    @Override
    public void showSearchSoftKeyboard() {
        showSoftKeyboard(etSearch);
    }

    /* From ActivityAppCommunicator */
    @Override
    public void onSavingChanges() {
    }

    /**
     * The label update is posted to the UI thread, so this callback may be called from any thread.
     */
    @Override
    public void onChangesSaved() {
        if(tvAutosave != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The time uses App.currentLocale, so the digits follow the app's locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", App.currentLocale);
                    tvAutosave.setText(getString(R.string.autosaved) + " " +
                            sdf.format(Calendar.getInstance().getTime()));
                }
            });
        }
    }

    @Override
    public void onPolygonRemoved(AwesomePolygon polygon) {
        // The crosshair and the measures box are updated on the UI thread, so the removal callback
        // may come from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCrosshair();
                updatePolygonMeasuresBox();
            }
        });
    }

    /**
     * This runs directly, unlike onPolygonRemoved, so callers must be on the UI thread.
     */
    @Override
    public void onMapCleared() {
        updateCrosshair();
        updatePolygonMeasuresBox();
    }

    /**
     * Any search markers still on the map are removed here, so they never stay on the map past an
     * undo checkpoint.
     */
    public void addUndoCheckpoint() {
        if(mMapFragment.searchResults != null && !mMapFragment.searchResults.isEmpty()) {
            for(Marker m : mMapFragment.searchResults) {
                m.remove();
            }
            mMapFragment.searchResults.clear();
        }
    }

    private void doUndo() {
        UndoLog log;
        // At most 30 undo steps are allowed in a row. Each undo raises undoPointer and each redo
        // lowers it.
        if(app.undoPointer < 30) {
            log = AwesomeTables.UndoLogs.popLastLog(app);
            if(log != null) {
                app.undoLog = log;
                Logger.i("MainActivity", log.toString());

                handleUndoLog(log);
                // The log is popped again after handleUndoLog has run its statement, and that
                // entry is the one redo replays. Popping it before applying would take a different
                // log.
                UndoLog redoLog = AwesomeTables.UndoLogs.popLastLog(app);
                Logger.i("MainActivity", "redoLog - " + redoLog.toString());
                app.redoStack.push(redoLog);
                playSound(R.raw.zap);
                app.cluster();
                updatePolygonMeasuresBox();
                app.undoPointer ++;
            } else {
                showErrorMessage(getString(R.string.undo_empty));
            }
        } else {
            showErrorMessage(getString(R.string.undo_empty));
        }
    }

    public void doRedo() {
        UndoLog log;
        // Redo needs at least one earlier undo, a non-empty redo stack and a log already applied.
        if(app.undoPointer > 0 && app.redoStack.size() > 0 && app.undoLog != null) {
            log = app.redoStack.pop();
            if(log != null) {
                app.undoLog = log;
                Logger.i("MainActivity", log.toString());
                handleUndoLog(log);
                playSound(R.raw.tick);
                app.cluster();
                updatePolygonMeasuresBox();
                app.undoPointer --;
            } else {
                showErrorMessage(getString(R.string.redo_empty));
            }
        } else {
            showErrorMessage(getString(R.string.redo_empty));
        }
    }

    /**
     * The log's SQL runs first, and the in-memory geometries are then brought in line with the
     * database.
     */
    private void handleUndoLog(UndoLog log) {
        AwesomeTables.execSql(app, log.statement);
        AwesomePoint p;
        AwesomePolygon poly;
        AwesomeGeometry geometry;

        switch (log.statementType) {
            // Type 0 rebuilds the geometry from its database row. Geometry type 0 is an
            // AwesomePoint, 2 a Spot and 3 a polygon.
            case 0:
                switch (log.geometryType) {
                    case 0:
                        geometry = AwesomePoint.getPointFromDB(app, log.geometryId);
                        if(geometry != null) {
                            // Saving to the database is turned off while restoring, so re-creating
                            // the geometry does not write its row back.
                            geometry.disableSaveToDB();
                            geometry.create();

                            p = (AwesomePoint) geometry;
                            poly = p.parent;
                            if(poly != null) {
                                poly.disableSaveToDB();
                                Logger.i("MainActivity", "Adding point to index=" + p.index);
                                // An index past the end appends the point, and any other index
                                // puts it back at its old position.
                                if(p.index >= poly.getPointsCount()) {
                                    poly.addPoint(p, true, false);
                                } else {
                                    poly.insertPoint(p, p.index, true);
                                }

                                poly.enableSaveToDB();
                            }
                            geometry.enableSaveToDB();
                        }
                        break;
                    case 2:
                        geometry = Spot.getSpotFromDB(app, log.geometryId);
                        if(geometry != null) {
                            geometry.disableSaveToDB();
                            geometry.create();
                            geometry.enableSaveToDB();
                            app.mGeometries.add(geometry);
                        }
                        break;
                    case 3:
                        geometry = AwesomePolygon.getPolygonFromDB(app, log.geometryId, -1);
                        if(geometry != null) {
                            app.mGeometries.add(geometry);
                        }
                        break;
                }
                break;
            // Type 1 removes the geometry from memory. For a point, extras holds the parent
            // polygon id, and extras that do not parse are caught below.
            case 1:
                if(log.geometryType == 0) {
                    try {
                        poly = app.mGeometries.getPolygon(Integer.parseInt(log.extras));
                        if(poly != null) {
                            poly.disableSaveToDB();
                            p = poly.getPointById(log.geometryId);
                            if(p != null) {
                                p.disableSaveToDB();
                                poly.removePoint(p);
                                p.enableSaveToDB();
                            }
                            poly.enableSaveToDB();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    geometry = app.mGeometries.getGeometry(log.geometryId);
                    if(geometry != null)
                        app.removeGeometry(geometry);
                }
                break;
            // Type 2 reloads the geometry from the database. For a point, the rest of the polygon
            // moves only when it is locked and the position really changed.
            case 2:
                Logger.i("MainActivity", "update statement...1");
                if(log.geometryType == 0) {
                    Logger.i("MainActivity", "update statement...2");
                    try {
                        poly = app.mGeometries.getPolygon(Integer.parseInt(log.extras));
                        if(poly != null) {
                            Logger.i("MainActivity", "update statement...3");
                            p = poly.getPointById(log.geometryId);
                            if(p != null) {
                                Logger.i("MainActivity", "update statement...4");
                                LatLng fromPos = p.getPosition();
                                p.loadFromDB();
                                LatLng toPos = p.getPosition();
                                Logger.i("MainActivity", "update statement - " + fromPos + "  :  "+ toPos);

                                if(poly.isLocked && (fromPos.latitude != toPos.latitude
                                        || fromPos.longitude != toPos.longitude)) {
                                    poly.move(p, fromPos, toPos, false);
                                    Logger.i("MainActivity", "update statement...5");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    geometry = app.mGeometries.getGeometry(log.geometryId);
                    if(geometry != null)
                        geometry.loadFromDB();
                }
                break;
        }
    }

    public void startMapOffliner() {
        LatLngBounds bounds = app.getPolygonsBounds();
        LatLng southWest = bounds.southwest;
        // This is the zoom at which the polygons' bounds fit within 256 by 256 pixels, the tile
        // size. The tile holding the south-west corner is where fetching starts.
        int zoom = SphericalUtil.getBoundsZoomLevel(bounds.northeast, southWest,
                256, 256);
        com.google.maps.android.geometry.Point start =
                SphericalUtil.toTileCoordinate(southWest.latitude, southWest.longitude, zoom);
        Logger.i("MainActivity", "start tile= " + start.x + ":" + start.y + ":" + zoom);
        Intent i = new Intent(app, TileFetcherIntentService.class);
        i.putExtra("mapType", app.mMapType);
        i.putExtra("mapProvider", app.mTileProvider.getMapProvider());
        // Tile coordinates are cut to whole tile numbers, for example 1234.7 becomes 1234.
        i.putExtra("x", (int) start.x);
        i.putExtra("y", (int) start.y);
        i.putExtra("zoom", zoom);
        i.putExtra("maxZoom", app.mTileProvider.getMaxZoom());
        i.putExtra("receiver", new TileFetcherReceiver());
        app.startService(i);
    }

    protected void moveCrosshairTo(LatLng coor) {
        // 800 ms is the default duration for every overload that has no duration.
        moveCrosshairTo(coor, 800);
    }

    protected void moveCrosshairTo(LatLng coor, int duration) {
        moveCrosshairTo(coor, duration, null);
    }

    protected void moveCrosshairTo(LatLng coor, int duration, OnCrosshairMoveFinishedListener listener) {
        // The LatLng is turned into screen pixels with the current camera, so the result depends
        // on where the map is when this is called.
        Projection proj = app.mMap.getProjection();
        Point p = proj.toScreenLocation(coor);
        moveCrosshairTo(p.x, p.y, duration, listener);
    }

    protected void moveCrosshairTo(int x, int y) {
        moveCrosshairTo(x, y, 800, null);
    }

    protected void moveCrosshairTo(int x, int y, int duration) {
        moveCrosshairTo(x, y, duration, null);
    }

    protected void moveCrosshairTo(int x, int y, int duration,
                                   OnCrosshairMoveFinishedListener listener) {
        // The target is the layout's top-left corner, not its centre. For example, left 100 and x
        // 250 moves it by 150 pixels.
        moveCrosshairBy(x - rlCrosshair.getLeft(), y - rlCrosshair.getTop(), duration, listener);
    }
}
