package com.privotec.measuremap.main;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import butterknife.Bind;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeGeometriesList;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.database.DatabaseManager;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.fragments.ProgressDialogFragment;
import com.privotec.measuremap.imageutils.BitmapHolder;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.listeners.ActivitySettingsCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.TextIconGenerator;
import com.rey.material.widget.Switch;
import com.shaji.android.custom.AwesomeSlidingPanelLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This is the abstract base of the main map screen. It implements the map, drawer, panel,
 * preference and loader callbacks in one class.
 */
@TargetApi(12)
public abstract class BaseMainActivity extends BaseActivity implements ActivityAppCommunicator, View.OnClickListener, View.OnLongClickListener, ActivitySettingsCommunicator, GoogleMap.SnapshotReadyCallback, LoaderManager.LoaderCallbacks<Cursor>, ActivitySearchDropdownCommunicator, AwesomeSlidingPanelLayout.OnPanelSlideListener, GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, Switch.OnCheckedChangeListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener
{
    private AwesomeMapFragment mMapFragment;

    protected SharedPreferences privatePrefs;

    protected App app;

    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    /**
     * Markers and cluster icons take their alpha and text size from preferences only when the
     * renderer is constructed. Preference changes apply only once a new renderer is created.
     */
    private class AwesomeClusterRenderer extends DefaultClusterRenderer<ClusterItem>
    {
        TextIconGenerator iconGenerator;

        public AwesomeClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager)
        {
            super(context, map, clusterManager);
            iconGenerator = new TextIconGenerator(context);
            iconGenerator.setStyle(6);
            iconGenerator.setAlpha(privatePrefs.getInt("description-alpha", 200));
            iconGenerator.setTextSize(privatePrefs.getInt("description-size", 15));
        }

        @Override
        protected MarkerOptions onCreateMarkerOptions(ClusterItem item)
        {
            MarkerOptions markerOptions = new MarkerOptions();
            // A null item yields empty marker options. Otherwise the item's icon is built lazily
            // and its own options are copied field by field.
            if (item != null)
            {
                if (item.getIcon() == null)
                {
                    item.makeIcon();
                }
                MarkerOptions options = item.getOptions();
                Logger.i("MainActivity", "onCreateMarkerOptions - " + options.getIcon() + "  " + options.getTitle());
                markerOptions.icon(options.getIcon()).visible(options.isVisible()).position(options.getPosition()).title(options.getTitle()).alpha(options.getAlpha()).snippet(options.getSnippet()).draggable(options.isDraggable());
            }
            return markerOptions;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions)
        {
            if (cluster.getSize() == 2)
            {
                ArrayList<ClusterItem> items = new ArrayList<>(cluster.getItems());
                ClusterItem item1 = items.get(0);
                ClusterItem item2 = items.get(1);
                if (item1.getType() == 0 && item2.getType() == 0 && Utils.comparePoints(item1.getPosition(), item2.getPosition()))
                {
                    markerOptions.icon(BitmapHolder.getBitmap(3)).visible(item2.isVisible());
                    return;
                }
            }
            // A cluster is shown only if at least one member is visible and the show-pins
            // preference is on.
            boolean visibile = false;
            for (ClusterItem item : cluster.getItems())
            {
                if (item.isVisible())
                {
                    visibile = true;
                    break;
                }
            }
            markerOptions.icon(BitmapHolder.getBitmap(11)).visible(visibile && privatePrefs.getBoolean("show-pins", true));
        }

        @Override
        protected void onClusterItemRendered(ClusterItem clusterItem, Marker marker)
        {
            // The item receives its created marker so it can manage that marker later.
            clusterItem.onMarkerCreated(marker);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ClusterItem> cluster)
        {
            // Clusters of up to 3 items are drawn as individual markers.
            return cluster.getSize() > 3; //only cluster if more than 3 items in one cluster
        }
    }


    //region ASYNC
    class SplitPolygonAsync extends AsyncTask<AwesomePoint, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(AwesomePoint... params)
        {
            app.mCurrentPolygon.split(params[0], params[1]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);

            // The counter and UI updates run on the UI thread after the split has finished in the
            // background.
            app.incrementPolygonsCreated();

            updatePolygonMeasuresBox();
            updateCrosshair();
        }
    }

    class CursorSessionLoader extends AsyncTask<Cursor, Integer, Integer>
    {
        private ProgressDialogFragment progressDialog;
        private String currentName;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Cursor... params)
        {
            int total = 0;
            Cursor cursor = params[0];
            int maxPoints = -1;
            int polygonCount = -1;
            synchronized (app.mLocker)
            {
                // Clustering stays off while mGeometries is rebuilt under mLocker, so nothing
                // clusters a half-filled list. onPostExecute turns it back on.
                app.canCluster = false;
                if (app.mGeometries == null)
                {
                    app.mGeometries = new AwesomeGeometriesList();
                }
                else
                {
                    app.mGeometries.clear();
                }

                Logger.i("MainActivity", "loading cursor...");

                try
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        Logger.i("MainActivity", "found " + cursor.getCount() + " polygons");
                        while (true)
                        {
                            try
                            {
                                AwesomePolygon p = DatabaseManager.getPolygonFromCursor(app, cursor, maxPoints);
                                app.mGeometries.add(p);

                                if (!p.isLocked)
                                {
                                    // Each unlocked polygon overwrites the last, so the last
                                    // unlocked row in cursor order becomes the current polygon.
                                    app.mCurrentPolygon = p;
                                }
                                currentName = p.getName();
                                total++;
                                // The value is (total / 100) * 100, so it equals total; the 7th
                                // polygon publishes 7, not a percentage.
                                publishProgress((int) ((total / 100f) * 100));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // polygonCount stays -1, so the row cap never applies and the loop
                            // ends only when the cursor runs out. A row that fails to parse is
                            // skipped, not counted.
                            if (!cursor.moveToNext() || (polygonCount != -1 && total >= polygonCount)) break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }

                    // This is in finally, so holes are refreshed for every polygon already added
                    // even if reading the cursor threw partway through.
                    for (AwesomePolygon polygon : app.mGeometries.getPolygons())
                    {
                        polygon.refreshHoles();
                    }
                }

                total += loadMBTiles();
                total += loadAndCreateSpots(app.mGeometries);
            }
            return total;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            app.canCluster = true;

            app.cluster();
            // On the first load, if no geometries came back and my-location is on, the camera
            // centres on the user instead of on polygons. With no fix yet, isFocusOnMyLocation
            // defers that centring. isFirstLoad is cleared so later loads go to
            // focusOnCurrentPolygons.
            if (mMapFragment.isFirstLoad && result == 0 && app.mMap != null && app.mMap.isMyLocationEnabled())
            {
                Location l = app.getMyLocation();
                if (l != null)
                {
                    app.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
                }
                else
                {
                    mMapFragment.isFocusOnMyLocation = true;
                }
                mMapFragment.isFirstLoad = false;
            }
            else
            {
                app.focusOnCurrentPolygons();
            }

            showSnackBar(result + " " + getString(R.string.geometries_loaded));

            updatePolygonMeasuresBox();
            updateCrosshair();
            app.clearUndo();
        }
    }

    class SessionLoader extends AsyncTask<AwesomeFile, Integer, Integer>
    {
        private final static String TAG = "SessionLoader";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Logger.d(TAG, "onPreExecute");

            showSnackBar(getString(R.string.loading_files));

            // Existing geometries are cleared from the map and the tables before loading, because
            // doInBackground replaces mGeometries with a new list and does not merge.
            if (app.hasGeometries())
            {
                clearMap();
                clearTablesAndCache();
            }
        }

        @Override
        protected Integer doInBackground(AwesomeFile... files)
        {
            int n = 0;
            if (files != null)
            {
                synchronized (app.mLocker)
                {
                    app.canCluster = false;
                    app.mGeometries = new AwesomeGeometriesList();

                    File mbtilesDir = Constants.Dirs.getMBTilesCacheDir(BaseMainActivity.this);
                    if (!mbtilesDir.exists())
                    {
                        mbtilesDir.mkdirs();
                    }

                    for (AwesomeFile f : files)
                    {
                        try
                        {
                            Logger.d(TAG, "doInBackground - loading file '" + f.getName() + "'");

                            if (f.isMBTiles())
                            {
                                // copy to separate folder to save!
                                File mbtilesFile = new File(mbtilesDir, "tileprovider-" + app.mbTilesProviders.size() + ".mbtiles");

                                Utils.copyfile(f.getInputStream(), mbtilesFile);

                                // Only tile layers that addMBTilesLayer accepts are counted. A
                                // null result leaves n unchanged, but the copied file stays on
                                // disk.
                                if (app.addMBTilesLayer(mbtilesFile) != null) n++;
                            }
                            else
                            {
                                ArrayList<AwesomeGeometry> toAdd = AwesomeXmlManager.loadFile(app, BaseMainActivity.this, f, -1, -1, true);
                                if (toAdd != null)
                                {
                                    app.mGeometries.addAll(toAdd);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                        }
                    }

                    if (app.mGeometries != null)
                    {
                        // This nests inside the synchronized block above on the same lock. Java
                        // monitors are reentrant, so the inner block does not block itself.
                        synchronized (app.mLocker)
                        {
                            ArrayList<AwesomePolygon> polys = app.mGeometries.getPolygons();
                            for (AwesomePolygon pi : polys)
                            {
                                pi.refreshHoles();

                                if (!pi.isLocked)
                                {
                                    app.mCurrentPolygon = pi;
                                }
                                // n counts tile layers plus polygons only. Other geometry types
                                // loaded from XML are not included in the total.
                                n++;
                            }
                        }
                    }
                    // Clustering is switched back on from inside doInBackground, so it can run on
                    // the UI thread before onPostExecute does.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            app.canCluster = true;
                            app.cluster();
                        }
                    });
                }
            }
            return n;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            // This is the same first-load rule as CursorSessionLoader: with zero loaded items it
            // centres on the user, or defers if no fix exists yet.
            if (app.mMap != null && mMapFragment.isFirstLoad && (result == 0) && app.mMap.isMyLocationEnabled())
            {
                Location l = app.getMyLocation();
                if (l != null)
                {
                    app.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
                }
                else
                {
                    mMapFragment.isFocusOnMyLocation = true;
                }
                mMapFragment.isFirstLoad = false;
            }
            else
            {
                app.focusOnCurrentPolygons();
            }
            app.clearUndo();

            showSnackBar(String.valueOf(result) + " " + getString(R.string.geometries_loaded));

            updatePolygonMeasuresBox();
            updateCrosshair();

            Logger.i(TAG, "Seesion loaded success weeeee");
        }
    }

    class SnapshotSaver extends AsyncTask<Bitmap, Integer, Boolean>
    {

        private String filePath;
        private float mBearing;

        public SnapshotSaver()
        {

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The bearing is read here, on the UI thread, because the map is only queried from
            // that thread and doInBackground cannot use it.
            CameraPosition cameraPosition = app.mMap.getCameraPosition();
            mBearing = cameraPosition.bearing;
        }

        @Override
        protected Boolean doInBackground(Bitmap... params)
        {
            Bitmap snapshot = params[0];
            if (snapshot != null)
            {
                try
                {
                    Bitmap bitmap;
                    if (privatePrefs.getBoolean("show-compass-in-pics", true))
                    {
                        int swidth = snapshot.getWidth();
                        // The snapshot is redrawn onto a new bitmap of the same size and config so
                        // the compass can be drawn on top of it.
                        bitmap = Bitmap.createBitmap(swidth, snapshot.getHeight(), snapshot.getConfig());
                        Bitmap compass = BitmapFactory.decodeResource(getResources(), R.drawable.ic_compass);
                        Matrix matrix = new Matrix();

                        // The compass is turned by the camera bearing about its own centre and
                        // then moved to the top-right corner. For example, a 1080 px wide snapshot
                        // with a 96 px compass puts the compass at x = 984, y = 0.
                        matrix.setRotate(mBearing, compass.getWidth() / 2, compass.getHeight() / 2);
                        matrix.postTranslate(swidth - compass.getWidth(), 0);

                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(snapshot, new Matrix(), null);
                        canvas.drawBitmap(compass, matrix, null);
                    }
                    else
                    {
                        bitmap = snapshot;
                    }

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                    File dir = new File(Constants.Dirs.getSnapshotDir(app.appNameEng));
                    if (!dir.exists()) dir.mkdirs();

                    // The file name carries the current time in milliseconds, so repeated
                    // snapshots do not overwrite each other.
                    File f = new File(dir, "snapshot" + Calendar.getInstance().getTime().getTime() + ".png");

                    // The path is stored here in the background and read in onPostExecute for the
                    // snackbar, and only on success.
                    filePath = f.getAbsolutePath();

                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();
                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean saved)
        {
            super.onPostExecute(saved);
            if (saved)
            {
                showSnackBar(Html.fromHtml(getString(R.string.snapshot_saved) + " - <b> " + filePath + "</b>"));
            }
            else
            {

                showErrorMessage(getString(R.string.snapshot_error));
            }
        }
    }


    //endregion

    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f)
        {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected()
        {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            this.mMs.disconnect();
        }
    }

    //region RECEIVER
    class Receiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The -2 default means an intent without /appId never matches 5.
            if ("com.privotec.measuremap.action.PARSE_PUSH_RECEIVED".equals(action) && intent.getIntExtra("/appId", -2) == 5)
            {
                readParsePush(privatePrefs.getString("parse-json", null), true);
            }
            else if ("com.privotec.agromeasuremappro.action.SHOW_DIALOG".equals(action))
            {
                MaterialDialog.Builder builder =
                        new MaterialDialog.Builder(BaseMainActivity.this)
                        .setTitle(intent.getStringExtra("title"))
                        .setMessage(intent.getStringExtra("message"))
                        .setPositiveButton(intent.getStringExtra("dialogPositiveText"), new MaterialDialog.OnClickListener()
                        {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int id)
                            {
                                return true;
                            }
                        });
                String negative = intent.getStringExtra("dialogNegativeText");
                if (negative != null)
                {
                    builder.setNegativeButton(negative, new MaterialDialog.OnClickListener()
                    {
                        @Override
                        public boolean onClick(MaterialDialog dialog, int id)
                        {
                            return true;
                        }
                    });
                }
                builder.create().show();
            }
            else if ("com.privotec.agromeasuremappro.action.CHECK_POLYGON_CONTAINED".equals(action))
            {
                int pid = intent.getIntExtra("/polygonId", -1);
                // The default of -1 fails this check, so an intent without /polygonId is ignored.
                if (pid >= 0)
                {
                    AwesomePolygon poly = app.getPolygonById(pid);
                    checkIfPolygonContained(poly, true);
                }
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.ON_POLYGONS_CHANGED"))
            {
                // nothing to do
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.POLYGON_MEASURES_CHANGED"))
            {
                updatePolygonMeasuresBox();
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.OPEN_LEFT_MENU"))
            {
                // When the extra is absent, every drawer is closed.
                boolean open = (intent.getBooleanExtra("/openMenu", false));
                if (open)
                    mDrawerLayout.openDrawer(GravityCompat.START);
                else
                    mDrawerLayout.closeDrawers();
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.CHANGE_CROSSHAIR_MODE"))
            {
                // A missing extra passes -2 through to setCrosshairOperation unchanged.
                int mode = intent.getIntExtra("/crosshairMode", -2);
                setCrosshairOperation(mode);
            }
            else if (action.equals("com.privotec.agromeasuremappro.action.PLAY_SOUND"))
            {
                // A missing extra passes -2 through to playSound unchanged.
                int sound = intent.getIntExtra("/soundType", -2);
                playSound(sound);
            }
        }
    }
    //endregion
}
