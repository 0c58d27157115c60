/*
 * Holds the map-wide state that activities share: the GoogleMap, the geometry list, the marker
 * cache, the cluster manager, tile providers, unit settings and undo/redo state, reached through
 * the static getInstance. On startup it reads preferences, sets up Parse and, when an account of
 * type com.google exists, saves the installation, logs in or signs up a user named by that
 * account's email, and merges the server's next-geometry id with the local one. Map work that must
 * happen on the main thread (reclustering, clearing) is posted to a static handler bound to the
 * main looper. Polygon removal runs in a background task that takes mLocker and then requests a
 * recluster. The conversion and formatting methods turn meters and square meters into labelled
 * strings using mMeasureUnit, mLengthUnit, mSurfaceUnit and the short/long preference flags.
 */
package com.privotec.measuremap.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeGeometriesList;
import com.privotec.measuremap.custom.BoundingBox;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.Place;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.tiles.MBTilesOfflineProvider;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.TextIconGenerator;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class App extends MultiDexApplication {

    public static final String TAG = "Application";
    // Cluster message constant
    static final int MSG_CLUSTER = 0;
    // Clear all message constant
    static final int MSG_CLEAR_MAP = 1;

    /**
     * Static so that the static formatters convertMetersToString and convertSquareMetersToString
     * can build a locale-specific NumberFormat; it is only set in onCreate, so those formatters
     * depend on onCreate having run first.
     */
    public static Locale currentLocale;
    /**
     * External storage root followed by the English app name, for example <external
     * storage>/<app_name_eng>.
     */
    public String appDir;
    public MyFusedLocation mMyFusedLocation;
    /**
     * Length unit selector, matched against the LENGTH_* values of Constants.MeasureUnits inside
     * the branch picked by mMeasureUnit.
     */
    public int mLengthUnit;
    /**
     * Top-level unit system selector (UNIT_METRIC or UNIT_IMPERIAL); any other value sends the
     * formatters to their metric-style fallback.
     */
    public int mMeasureUnit;
    /**
     * Surface unit selector, matched against the SURFACE_* values of Constants.MeasureUnits by the
     * area formatters.
     */
    public int mSurfaceUnit;
    /**
     * Screen height and width are passed as the map size to CameraUpdateFactory.newLatLngBounds by
     * every focus method, so they must be set before any of those methods is called.
     */
    public int mScreenHeight;
    public int mScreenWidth;
    public String mUsername;
    /**
     * Stays null until an activity assigns it; most map-facing methods check for null, but
     * addMarker, focusOnPolygon and getScreenPosition's callers rely on it being set.
     */
    public GoogleMap mMap;
    /**
     * Every drawn geometry; methods that walk it do so inside synchronized(mLocker) because
     * RemovePolygonTask edits it from a background thread.
     */
    public AwesomeGeometriesList mGeometries = new AwesomeGeometriesList();
    /**
     * Two-way map between cluster items and the markers drawn for them, filled by addMarker and
     * emptied by clearMap.
     */
    public MarkerCache<ClusterItem> mMarkerCache = new MarkerCache<>();
    public ClusterManager<ClusterItem> mClusterManager;
    /**
     * Polygon currently being worked on; set to null when that polygon is removed or when the map
     * or polygons are cleared.
     */
    public AwesomePolygon mCurrentPolygon;
    public HashMap<Object, AwesomePolygon> mPolygonsCache = new HashMap<>();
    /**
     * Shared formatter with grouping and two fraction digits by default; the BigDecimal formatting
     * methods change its maximum fraction digits in place, so later callers see the last value
     * set.
     */
    public NumberFormat numberFormat;
    public boolean mHDTiles;
    /**
     * Lock held while iterating or modifying mGeometries so the background removal task and
     * main-thread readers do not overlap; confirmRemovePolygon re-enters it recursively, which
     * Java monitors allow.
     */
    public final Object mLocker = new Object();
    /**
     * Offline tile layers added by addMBTilesLayer; their bounds are included by
     * focusOnCurrentPolygons and they are dropped by clearMap and clearPolygons.
     */
    public ArrayList<MBTilesOfflineProvider> mbTilesProviders = new ArrayList<>();
    /**
     * Set to false by RemovePolygonTask while it removes polygons; cluster() without force does
     * nothing while it is false.
     */
    public boolean canCluster = true;
    public boolean mIsCacheTile = false;
    public int mMapType = 0;
    public DropboxAPI<AndroidAuthSession> mDropboxApi;
    public int mDeviceType;
    public AwesomeMixedTileProvider mTileProvider;
    public int mOrientation;
    public String appNameEng;
    public SparseBooleanArray markersVisibility;
    /**
     * Redo history, emptied by precommitChanged before edit mode starts.
     */
    public LinkedList<UndoLog> redoStack = new LinkedList<>();
    public UndoLog undoLog;
    public int themeColor;
    public int themeColorHalf;
    public HashMap<String, AwesomeFile> selectedFiles = new HashMap<>();
    public SharedPreferences privatePrefs;
    /**
     * Position in the undo history; precommitChanged resets it to 0.
     */
    public int undoPointer = 0;
    /**
     * Base context saved in attachBaseContext so getContext can return something before onCreate
     * assigns instance.
     */
    private static Context tempContext;

    // Ids of the app flavours
    public static final int APP_ID_MMLITE = 0;

    public static final int APP_ID_MM = 1;

    public static final int APP_ID_MMP = 2;

    public static final int APP_ID_WIO = 3;

    public static final int APP_ID_AO = 4;

    public static final int APP_ID_AGRO_MMP = 5;

    /**
     * Keep new unused geometry ids so we don't have collisions.
     */
    private int newGeoId;

    /**
     * Session counters that saveCounts adds to the Parse user's totals; resetCounts zeroes them.
     */
    private int polygonsCreated = 0;
    private int pointsCreated = 0;
    private int spotsCreated = 0;
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static App instance;
    /**
     * Single activity listener, replaced by each setApplicationListener call; every notification
     * method checks it for null.
     */
    private ActivityAppCommunicator activityCallback;
    /**
     * Parse keys passed to Parse.initialize in onCreate.
     */
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    private static final String PARSE_APPLICATION_KEY = "YOUR_PARSE_APPLICATION_ID";
    /**
     * One password used both to log in and to sign up every email-named user.
     */
    private static final String PARSE_DEFAULT_USER_PASS = "YOUR_DEFAULT_USER_PASSWORD";
    /**
     * Static and built on the main looper, so messages posted from any thread are handled on the
     * UI thread.
     */
    static final AwesomeHandler handler = new AwesomeHandler();
    /**
     * Created lazily by getPointDescriptionGenerator.
     */
    private TextIconGenerator pointDescriptionGenerator;

    /**
     * Runs before onCreate; saving the base context here lets static code call getContext during
     * early startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        App.tempContext = base;
    }

    /**
     * Returns the Application once onCreate has run, otherwise the base context from
     * attachBaseContext; before attachBaseContext both are null.
     */
    public static Context getContext() {
        return (instance == null ? App.tempContext : instance);
    }

    /**
     * Order matters: preferences, locale and number format come first, because the Parse callbacks
     * below write to privatePrefs and read newGeoId.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appNameEng = getString(R.string.app_name_eng);
        // String concatenation calls File.toString() on the external storage directory.
        appDir = Environment.getExternalStorageDirectory() + File.separator + appNameEng;

        privatePrefs = getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);
        currentLocale = getResources().getConfiguration().locale;
        numberFormat = DecimalFormat.getInstance(currentLocale);
        // Default of two fraction digits, for example 1234.567 formats as "1,234.57" in an English
        // locale.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(true);
        // Assigned before the Parse setup, so getInstance is valid inside the background callbacks
        // below.
        instance = this;
        final String deviceId = Utils.getAndroidDeviceId(this);
        // -1 when the key was never saved, so the first newGeoId() call returns 0.
        newGeoId = privatePrefs.getInt("new-geo-id", -1);

        // The local datastore and the Place subclass registration must come before
        // Parse.initialize for Parse to use them.
        Parse.enableLocalDatastore(this);
        // Register your parse models here
        ParseObject.registerSubclass(Place.class);
        Parse.initialize(this, PARSE_APPLICATION_KEY, PARSE_CLIENT_KEY);

        AccountManager manager = AccountManager.get(this);
        // Only the first account found is used; with no such account no Parse user is set up and
        // mUsername stays null, which disables search history and purchase lookups.
        Account[] accounts = manager.getAccountsByType("com.google");

        // If we have at least one goog account - set that as the parse user
        if(accounts != null && accounts.length > 0){
            // The account name doubles as username, email and Parse login name.
            final String primEmail = accounts[0].name;
            mUsername = primEmail;
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // The installation record links this device id and email for push and lookup.
            installation.put("deviceId", deviceId);
            installation.put("email", primEmail);
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Logger.i(TAG, "Installation saved successfully");
                    } else {
                        Logger.e(TAG, "Installation failed to save - code=" + e.getCode());
                    }

                    // Login runs whether or not the installation saved, and logOut first drops any
                    // cached session so the login below is for primEmail.
                    ParseUser.logOut();
                    ParseUser.logInInBackground(primEmail, PARSE_DEFAULT_USER_PASS, new LogInCallback() {
                        @Override
                        public void done(ParseUser loggedInUser, ParseException e) {
                            Logger.i(TAG, "Logged in successfully");
                            // On success the larger of the server id and the local id wins and is
                            // stored; for example local 12 and server 40 gives 40, so the next
                            // newGeoId() returns 41.
                            if (loggedInUser != null && e == null) {
                                int uploadedGeoId = loggedInUser.getInt("newPolygonId");
                                if (uploadedGeoId > newGeoId) {
                                    newGeoId = uploadedGeoId;
                                }
                                privatePrefs.edit().putInt("new-geo-id", newGeoId).commit();
                            } else {
                                // Any login failure or missing user is treated as "no account" and
                                // a new user is signed up with the same email and default
                                // password.
                                final ParseUser user = new ParseUser();
                                user.setEmail(primEmail);
                                user.setUsername(primEmail);
                                user.setPassword(PARSE_DEFAULT_USER_PASS);
                                user.put("deviceId", deviceId);

                                // Initialize the counters and ids
                                user.put("polygonsCreated", 0);
                                user.put("pointsCreated", 0);
                                user.put("newPointId", 0);
                                user.put("newPolygonId", 0);

                                user.signUpInBackground(new SignUpCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Logger.i(TAG, "Signup success!");
                                        } else {
                                            int code = e.getCode();
                                            Logger.e(TAG, "Signup failed! " + e.getMessage() + " - code=" + code);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

        // Subscribes this device to a broadcast push channel; the outcome is ignored.
        ParsePush.subscribeInBackground("MeasureMapAll", new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });

    }

    /**
     * Uses an API 17 method, so callers must check the platform level before calling it.
     */
    @TargetApi(17)
    public boolean isRtl(){
        return (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Runs a blocking Parse query on the calling thread, so it must not be called on the main
     * thread; it returns the developerPayload of the first matching purchase, or null when there
     * is no username or when the query or reading its first result throws.
     */
    public String getDeveloperPayload(String productId){
        if(mUsername != null){
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Purchases");
            query.whereEqualTo("username", mUsername);
            query.whereEqualTo("sku", productId);
            query.setLimit(1);

            try{
                List<ParseObject> purchases = query.find();
                if(purchases != null){
                    return purchases.get(0).getString("developerPayload");
                }
            }catch (Exception ex){
                // ignore
            }
        }
        return null;
    }

    /**
     * Zeroes the user's server-side polygon and point totals; saveEventually queues the save and
     * retries when offline, and nothing happens when no user is logged in.
     */
    public void resetStats() {

        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.put("polygonsCreated", 0);
            user.put("pointsCreated", 0);
            user.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                    } else {
                        Logger.i(TAG, "Polygons incremented successfully");
                    }
                }
            });
        }

    }

    /**
     * Shortcut for adding one polygon.
     */
    public void incrementPolygonsCreated() {
        incrementPolygonsCreated(1);
    }

    /**
     * Adds num to the session counter but sends one analytics event per call, whatever num is; the
     * counter reaches the server only through saveCounts.
     */
    public void incrementPolygonsCreated(int num) {
        polygonsCreated += num;
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("appName", appNameEng);
        ParseAnalytics.trackEventInBackground("PolygonsCreated", dimensions, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                }
            }
        });
    }

    /**
     * Shortcut for adding one point.
     */
    public void incrementPointsCreated() { incrementPointsCreated(1); }

    /**
     * Same pattern as incrementPolygonsCreated: local counter plus one "PointsCreated" analytics
     * event per call.
     */
    public void incrementPointsCreated(int num) {
        pointsCreated += num;
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("appName", appNameEng);
        ParseAnalytics.trackEventInBackground("PointsCreated", dimensions, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                } else {
                    Logger.i(TAG, "incrementPointsCreated - saved");
                }
            }
        });
    }

    /**
     * Always counts one spot and sends one "SpotsCreated" event.
     */
    public void incrementSpotsCreated() {
        spotsCreated++;
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("appName", appNameEng);
        ParseAnalytics.trackEventInBackground("SpotsCreated", dimensions, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                }
            }
        });
    }

    /**
     * saveCounts adds the current values on each call, so they must be zeroed after a save or the
     * same amounts are added again.
     */
    public void resetCounts() {
        polygonsCreated = 0;
        spotsCreated = 0;
        pointsCreated = 0;
    }

    /**
     * Uses Parse's increment, which adds to the stored total instead of overwriting it; for
     * example a server total of 10 and a session count of 3 gives 13.
     */
    public void saveCounts() {
        ParseUser user = ParseUser.getCurrentUser();

        if (user != null) {
            user.increment("polygonsCreated", polygonsCreated);
            user.increment("spotsCreated", spotsCreated);
            user.increment("pointsCreated", pointsCreated);
            user.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                    } else {
                        Logger.i(TAG, "Counts saved");
                    }
                }
            });
        }

    }

    /**
     * Reads the value cached on the current user object without fetching it, so it can lag behind
     * the server; 0 when nobody is logged in.
     */
    public long getTotalPolygonsCount() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            return user.getLong("polygonsCreated");
        }
        return 0;
    }

    public long getTotalPointsCount() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            return user.getLong("pointsCreated");
        }
        return 0;
    }

    /**
     * Records a "Search" analytics event and then, in the background, looks for this user's
     * history entry at the same position; a new place is saved, an existing one has its
     * searchCount raised by one.
     */
    public void addSearchToAnalytics(final Place place) {
        // Log the analytic point
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("type", "text");
        dimensions.put("appName", appNameEng);
        ParseAnalytics.trackEventInBackground("Search", dimensions, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                }
            }
        });

        ParseGeoPoint geoPoint = place.getPosition();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PlacesHistory");
        query.whereEqualTo("position", geoPoint);
        query.whereEqualTo("username", mUsername);
        query.setLimit(1);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // An error is handled like "not found", so a failed lookup can save a second
                // history entry for the same place.
                if (e != null || parseObjects == null || parseObjects.size() == 0) {
                    // Not in the history yet - save the place for this user
                    if (mUsername != null && place.getPlaceId() != null && place.getAddress() != null) {
                        place.setUsername(mUsername);
                        place.saveEventually();
                    }
                } else {
                    ParseObject obj = parseObjects.get(0);
                    // Server-side increment, so two quick searches both count.
                    obj.increment("searchCount");
                    obj.saveEventually(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocking query for this user's five most searched places in descending searchCount order;
     * returns null on any failure, so callers must check for null and must not call it on the main
     * thread.
     */
    public List<Place> getTopSearchPlaces() {

        try {
            ParseQuery<Place> query = ParseQuery.getQuery("PlacesHistory");
            query.orderByDescending("searchCount");
            query.whereEqualTo("username", mUsername);
            query.setLimit(5);
            List<Place> list = query.find();
            if (list != null) {
                return list;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void addExportToAnalytics() {
        // Log the analytic point
        HashMap<String, String> dimensions = new HashMap<>();
        // The polygon count is sent as a string dimension.
        dimensions.put("polygons", "" + this.getPolygonsCount());
        dimensions.put("appName", appNameEng);
        ParseAnalytics.trackEventInBackground("Exports", dimensions, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Logger.e(TAG, "" + e.getMessage() + " - code=" + e.getCode());
                }
            }
        });
    }

    public int getPolygonsCount() {
        return mGeometries != null ? mGeometries.getPolygonsCount() : 0;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Stores the choice and applies it: a custom tile provider reloads its tiles, otherwise the
     * value is mapped to a GoogleMap map type; an unknown value is saved but leaves the map as it
     * is, and with no map only the preference changes.
     */
    public void setMapType(int mapType) {
        mMapType = mapType;
        privatePrefs.edit().putInt("map-type", mapType).commit();
        if (mMap != null) {
            if (mTileProvider != null) {
                mTileProvider.reload();
            } else {
                // map the app's map type to the GoogleMap type
                switch (mapType) {
                    case Constants.MapType.TYPE_MAP:
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case Constants.MapType.TYPE_SATELLITE:
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case Constants.MapType.TYPE_HYBRID:
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case Constants.MapType.TYPE_TERRAIN:
                        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                }
            }
        }
    }

    /**
     * Does nothing until mMap exists; the first call creates the mixed tile provider with the
     * activity, later calls only switch its source.
     */
    public void setMapProvider(AppCompatActivity activity, int provider) {
        if (mMap != null) {
            if (mTileProvider == null) {
                mTileProvider = new AwesomeMixedTileProvider(activity, provider);
            } else {
                mTileProvider.setMapProvider(provider);
            }
        }
    }

    public MBTilesOfflineProvider addMBTilesLayer(File tilesFile) {
        return addMBTilesLayer(tilesFile.getAbsolutePath());
    }

    /**
     * Returns null when the file cannot be opened as MBTiles, and in that case deletes the file at
     * path, so callers must handle null and should pass only a copy they can lose.
     */
    public MBTilesOfflineProvider addMBTilesLayer(String path) {
        Logger.i(TAG, "Adding MBTile here");
        MBTilesOfflineProvider provider;
        try {
            provider = new MBTilesOfflineProvider(this, path);
        } catch (Exception ex) {
            // Not a readable MBTiles database: its copy is not kept.
            new File(path).delete();
            return null;
        }
        mbTilesProviders.add(provider);
        return provider;
    }

    /**
     * Requires mMap to be set; the marker is recorded in both directions of mMarkerCache so
     * getMarkerWrapper can find its item.
     */
    public Marker addMarker(ClusterItem wrapper, MarkerOptions options) {
        Marker m = mMap.addMarker(options);
        mMarkerCache.put(wrapper, m);
        return m;
    }

    /**
     * Drops both cache entries before removing the marker from the map.
     */
    public void removeMarker(Marker marker) {
        mMarkerCache.remove(marker);
        marker.remove();
    }

    /**
     * The cache holds markers added through addMarker; markers drawn by the cluster manager itself
     * are looked up there instead, and null means neither knows the marker.
     */
    public ClusterItem getMarkerWrapper(Marker m) {
        ClusterItem item = mMarkerCache.get(m);
        if (item == null && mClusterManager != null) {
            // fall back to the cluster manager
            item = mClusterManager.getItemFromMarker(m);
        }
        return item;
    }

    // Reload measures based on the user settings
    public void reloadMeasures() {
        // The polygon list is read before taking the lock, but the per-polygon reload and the
        // recluster request happen under mLocker; canCluster is forced back to true so the request
        // is not skipped.
        if (mMap != null && mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();
            synchronized (mLocker) {
                for (AwesomePolygon pinfo : polys) {
                    pinfo.reloadMeasures();
                }
                canCluster = true;
                cluster();
            }
        }
    }

    public AwesomePolygon getPolygonById(int pid) {
        return mGeometries != null ? mGeometries.getPolygon(pid) : null;
    }

    /**
     * Frames at most the first 101 vertices: the count is checked after each include, so the loop
     * breaks once it reaches 101; the camera animates with 30 px padding and mMap must not be
     * null.
     */
    public void focusOnPolygon(AwesomePolygon poly) {
        int pointsCount = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng item : poly.getPoints()) {
            builder.include(item);
            pointsCount++;
            if (pointsCount > 100) {
                break; // only the first points are used for the bounds
            }
        }
        if (pointsCount > 0) {
            LatLngBounds bounds = builder.build();
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mScreenWidth, mScreenHeight, 30));
        }
    }

    /**
     * Uses a limit of 100 counted points.
     */
    public void focusOnCurrentPolygons() {
        focusOnCurrentPolygons(100);
    }

    /**
     * Frames all offline tile layers plus the drawn geometries; pointsLimit of zero or less means
     * no limit.
     */
    public void focusOnCurrentPolygons(int pointsLimit) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLngBounds bounds;
        int pointsCount = 0;

        // include the mbtile bounds
        if (mbTilesProviders != null) {
            // Each layer adds its NW and SE corners but counts as one point, which is enough to
            // make the builder non-empty.
            for (MBTilesOfflineProvider provider : mbTilesProviders) {
                BoundingBox b = provider.getBounds();
                Logger.i(TAG, "here's the first: " + new LatLng(b.getLatNorth(), b.getLonWest()));
                builder.include(new LatLng(b.getLatNorth(), b.getLonWest()));     //NW
                builder.include(new LatLng(b.getLatSouth(), b.getLonEast()));     //SE
                pointsCount++;
            }
        }

        // Geometries are only framed when there are between 1 and 99 of them; larger sets fall
        // back to the tile-layer bounds alone.
        if (mMap != null && mGeometries != null && mGeometries.size() > 0 && mGeometries.size() < 100) {
            synchronized (mLocker) {
                for (AwesomeGeometry geo : mGeometries) {
                    // Type 3 is a polygon; every other type is treated as a Spot and framed by its
                    // single position.
                    if (geo.getType() == 3) { // polygon
                        for (LatLng item : ((AwesomePolygon) geo).getPoints()) {
                            builder.include(item);
                            pointsCount++;
                            // With a limit of 100 the count passes 100 on the 101st point and both
                            // loops stop, so at most 101 points are framed.
                            if (pointsLimit > 0 && pointsCount > pointsLimit) {
                                break;
                            }
                        }
                    } else {
                        builder.include(((Spot) geo).getPosition());
                        pointsCount++;
                        if (pointsLimit > 0 && pointsCount > pointsLimit) {
                            break;
                        }
                    }
                    if (pointsLimit > 0 && pointsCount > pointsLimit) {
                        break;
                    }
                }
            }
        }
        // LatLngBounds.Builder.build throws on an empty builder, so the camera only moves when
        // something was included.
        if (pointsCount > 0) {
            bounds = builder.build();
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mScreenWidth, mScreenHeight, 30));
        }
    }

    /**
     * Returns bounds covering every polygon vertex and spot position, but only for 1 to 99
     * geometries; otherwise null, so callers must check for null.
     */
    public LatLngBounds getPolygonsBounds() {

        if (mGeometries != null && mGeometries.size() > 0 && mGeometries.size() < 100) {
            synchronized (mLocker) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int pointsCount = 0;

            for (AwesomeGeometry geo : mGeometries) {
                if (geo.getType() == 3) { // polygon
                    for (LatLng item : ((AwesomePolygon) geo).getPoints()) {
                        builder.include(item);
                    }
                } else {
                    builder.include(((Spot) geo).getPosition());
                }
                // Counts geometries, not points, so the guard below is passed by any non-empty
                // list.
                pointsCount++;
            }

            if (pointsCount > 0) {
                return builder.build();
                }
            }
        }
        return null;
    }

    /**
     * Does nothing for a null or empty list or a missing map; animate picks an animated or an
     * immediate camera move, both with 30 px padding.
     */
    public void focusOnPoints(List<LatLng> arrLatLons, boolean animate) {
        if (mMap != null && arrLatLons != null && arrLatLons.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng item : arrLatLons) {
                builder.include(item);
            }
            LatLngBounds bounds = builder.build();
            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mScreenWidth, mScreenHeight, 30));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mScreenWidth, mScreenHeight, 30));
            }
        }
    }

    /**
     * Default zoom level 20.
     */
    public void focusOnPoint(LatLng latLng, boolean animate) {
        focusOnPoint(latLng, 20.0f, animate);
    }

    public void focusOnPoint(LatLng latLng, float zoom, boolean animate) {
        if (mMap != null && latLng != null) {
            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            }
        }
    }

    /**
     * Compares coordinates with exact double equality, so it is true only when the camera target
     * equals the last fix exactly, for example right after focusOnPoint with that location;
     * mMyFusedLocation must be set.
     */
    protected boolean isFocusedOnMyLocation() {
        boolean result = false;
        if (mMap != null) {
            LatLng cam = mMap.getCameraPosition().target;
            Location l = mMyFusedLocation.getLastLocation();
            if (l != null && cam != null && cam.latitude == l.getLatitude() && cam.longitude == l.getLongitude()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears model, markers, tile layers and map on the calling thread, which must be the main
     * thread because it uses GoogleMap directly; clearPolygons does the same through the handler.
     */
    public void clearMap() {
        mCurrentPolygon = null;
        mGeometries.clear();
        mMarkerCache.clear();

        for (MBTilesOfflineProvider provider : mbTilesProviders) {
            provider.removeUi();
        }
        mbTilesProviders.clear();

        if (mMap != null) {
            // GoogleMap.clear removes tile overlays too, so the tile provider is notified around
            // the clear and its overlay is added again afterwards.
            if (mTileProvider != null) {
                mTileProvider.onMapCleared();
            }
            mMap.clear();
            if (mTileProvider != null) {
                mTileProvider.onMapCleared();
                mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
            }
        }

        if (mClusterManager != null) {
            mClusterManager.clearItems();
        }

        // The activity is told after the map is empty so it can redraw from a clean state.
        if (activityCallback != null) {
            activityCallback.onMapCleared();
        }
        // The persisted undo history is wiped because it refers to geometries that no longer
        // exist.
        clearUndo();
    }

    /**
     * Clears the model here and posts the GoogleMap part to the main thread, so it can be called
     * from any thread; mMarkerCache is not cleared by this path.
     */
    public void clearPolygons() {
        mCurrentPolygon = null;
        mGeometries.clear();
        for (MBTilesOfflineProvider provider : mbTilesProviders) {
            provider.removeUi();
        }
        mbTilesProviders.clear();
        // send a message to the handler to clear the map
        handler.sendMessage(handler.obtainMessage(MSG_CLEAR_MAP, this));
    }

    /**
     * Non-forced request, ignored while canCluster is false.
     */
    public void cluster() {
        cluster(false);
    }

    /**
     * force skips the canCluster check; with no cluster manager nothing is posted, and the actual
     * clustering happens later on the main thread.
     */
    public void cluster(boolean force) {
        if (force || canCluster) {
            if (mClusterManager != null) {
                handler.sendMessage(handler.obtainMessage(MSG_CLUSTER, this));
            }
        }
    }

    /*
    Initialize the current redo/undo log pointer before entering the edit mode
     */
    public void precommitChanged() {
        if (undoLog != null) {
            undoLog = null;
        }
        undoPointer = 0;
        redoStack.clear();
    }

    /**
     * Pre-increments, so with a stored value of 41 the call returns 42; the new value is only
     * persisted by saveLastGeoId.
     */
    public int newGeoId() {
        return ++newGeoId; // just increment before returning Id
    }


    /**
     * Saves the counter locally with apply, which writes asynchronously, and uploads it only when
     * it is larger than the value cached on the user, so the server id never goes down from here.
     */
    public void saveLastGeoId() {
        privatePrefs.edit().putInt("new-geo-id", newGeoId).apply();
        // make sure it's uploaded
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            int uploadedGeoId = user.getInt("newPolygonId");
            if (newGeoId > uploadedGeoId) {
                user.put("newPolygonId", newGeoId);
                user.saveEventually();
            }
        }
    }

    /**
     * True when at least one geometry of any type exists.
     */
    public boolean hasGeometries() {
        return mGeometries != null && mGeometries.size() > 0;
    }

    public boolean hasPolygons() {
        return mGeometries != null && mGeometries.getPolygonsCount() > 0;
    }

    public boolean hasSpots() {
        return mGeometries != null && mGeometries.getSpotsCount() > 0;
    }

    /**
     * Null only when mGeometries has been set to null.
     */
    public ArrayList<AwesomePolygon> getPolygons() {
        return mGeometries != null ? mGeometries.getPolygons() : null;
    }

    public ArrayList<Spot> getSpots() {
        return mGeometries != null ? mGeometries.getSpots() : null;
    }

    /**
     * Forwards the save-start event to the activity listener, if one is set.
     */
    public void onSavingChanges() {
        if (activityCallback != null) {
            activityCallback.onSavingChanges();
        }
    }

    /**
     * Forwards the save-finished event to the activity listener, if one is set.
     */
    public void onChangesSaved() {
        if (activityCallback != null) {
            activityCallback.onChangesSaved();
        }
    }

    /**
     * Empties the UndoLogs database table; in-memory undoLog and redoStack are left as they are.
     */
    public void clearUndo() {
        AwesomeTables.UndoLogs.clearTable(this);
    }

    /**
     * Sends a local broadcast carrying the dialog texts; a dialog appears only if a receiver
     * registered for this action is active.
     */
    public void showDialog(String title, String message, String dialogPositiveText, String dialogNegativeText) {
        Intent showDialogIntent = new Intent("com.privotec.agromeasuremappro.action.SHOW_DIALOG");
        showDialogIntent.putExtra("title", title);
        showDialogIntent.putExtra("message", message);
        showDialogIntent.putExtra("dialogPositiveText", dialogPositiveText);
        showDialogIntent.putExtra("dialogNegativeText", dialogNegativeText);
        LocalBroadcastManager.getInstance(this).sendBroadcast(showDialogIntent);
    }

    /**
     * Requires mMyFusedLocation to be set; returns whatever last fix it holds, which can be null.
     */
    public Location getMyLocation() {
        return mMyFusedLocation.getLastLocation();
    }

    /**
     * Null when there is no map; otherwise the pixel position of loc in the current projection.
     */
    public Point getScreenPosition(LatLng loc) {
        return mMap != null ? mMap.getProjection().toScreenLocation(loc) : null;
    }

    public DropboxAPI<AndroidAuthSession> getDropboxApi() {
        return mDropboxApi;
    }

    // Dispatch to the type specific removal by the geometry type
    public void removeGeometry(AwesomeGeometry geo) {
        switch (geo.getType()) {
            case 0: // point
                removeGeometry((AwesomePoint) geo);
                break;
            case 1: // label
                removeGeometry((Label) geo);
                break;
            case 2: // spot
                removeGeometry((Spot) geo);
                break;
            case 3: // polygon
                removeGeometry((AwesomePolygon) geo);
                break;
        }
    }

    /**
     * Spots are removed at once on the calling thread, from the list and from the map.
     */
    public void removeGeometry(Spot spot) {
        if (mGeometries != null) {
            mGeometries.remove(spot);
        }
        spot.remove();
    }

    /**
     * Polygons are removed asynchronously by RemovePolygonTask, so the polygon is still in
     * mGeometries when this returns.
     */
    public void removeGeometry(AwesomePolygon poly) {
        new RemovePolygonTask(this).execute(poly);
    }

    /**
     * A point that belongs to a polygon is removed through that polygon so its shape is updated; a
     * free point removes itself.
     */
    public void removeGeometry(AwesomePoint point) {
        if (point.parent != null) {
            point.parent.removePoint(point);
        } else {
            point.remove();
        }
    }

    public void removeGeometry(Label label) {
        label.remove();
    }

    public void removePolygons(ArrayList<AwesomePolygon> toRemove) {
        removePolygons(toRemove.toArray(new AwesomePolygon[0]));
    }

    /**
     * One background task removes the whole array, so reclustering is requested once at the end
     * instead of once per polygon.
     */
    public void removePolygons(AwesomePolygon[] toRemove) {
        new RemovePolygonTask(this).execute(toRemove);
    }

    /**
     * Runs on the RemovePolygonTask thread; it removes the polygon's holes first, recursively,
     * then the polygon itself from the map, list and database, and finally notifies the listener
     * on that same background thread.
     */
    private void confirmRemovePolygon(AwesomePolygon toRemove) {
        if (mGeometries != null) {
            synchronized (mLocker) {
                if (toRemove.holes != null) {
                    // remove the holes along with the polygon
                    for (AwesomePolygon hole : toRemove.holes) {
                        // Skipping the polygon itself avoids endless recursion; && binds tighter
                        // than ||, so a buffer polygon only removes a hole when it is itself a
                        // hole whose parentId matches that hole's parent.
                        if (hole != toRemove &&
                                (!toRemove.isBuffer || toRemove.isHole && hole.parent.getId() == toRemove.parentId)) {
                            confirmRemovePolygon(hole); // call this on every existing hole
                        }
                    }
                }
                // Removal from the map must come before dropping the list entry and the database
                // row so no drawn object is left without a model.
                toRemove.removePerm(true, false, false);
                mGeometries.remove(toRemove);
                AwesomeTables.Polygons.deletePolygon(getContentResolver(), toRemove.getId());
                // Clears the current polygon reference if it was the one removed.
                if (mCurrentPolygon != null && mCurrentPolygon.equals(toRemove)) {
                    mCurrentPolygon = null;
                }
                if (activityCallback != null) {
                    activityCallback.onPolygonRemoved(toRemove);
                }
            }
        }
    }

    /**
     * convert the value to the appropriate unit depending on the value
     * and the given measure type and length unit
     * IMPORTANT: it doesn't do any addition work like formatting etc..
     *
     * @param value
     * @return value converted to the proper measure
     */
    public static double convertMetersTo(double value, int measureType, int mLengthUnit, boolean useShortString) {
        // Returns only the number, picking the large unit when the small-unit value reaches 1000
        // and useShortString is false; for example 2500 m in metric meters gives 2.5 (km), and 250
        // m in feet/mile gives (int) 820.2 = 820 ft, while 400 m gives 1312 ft, so it switches to
        // 400 × 0.000621371 ≈ 0.25 mile; an unknown measureType or length unit returns value
        // unchanged.
        switch (measureType) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        if (useShortString || value < 1000) {
                            // already in meters
                        } else {
                            value = value / 1000;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        if (useShortString || value * 0.55 < 1000) {
                            value = value * 0.55;
                        } else {
                            value = value * 0.00025;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (useShortString || value * 0.625 < 1000) {
                            value = value * 0.625;
                        } else {
                            value = value * 0.002;
                        }
                        break;
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        if (useShortString || value * 3.28084 < 1000) {
                            // Small imperial units are truncated to whole numbers, so the caller
                            // gets no fraction of a foot, yard or link.
                            value = (int) (value * 3.28084);
                        } else {
                            value = value * 0.000621371; // mile
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (useShortString || (int) (value * 3.28084) < 1000) {
                            value = (int) (value * 3.28084);
                        } else {
                            value = value * 0.000539957; // Nautical miles
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (useShortString || (int) (value * 1.09361) < 1000) {
                            value = (int) (value * 1.09361);
                        } else {
                            value = value * 0.000621371; // mile
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (useShortString || (int) (value * 1.09361) < 1000) {
                            value = (int) (value * 1.09361);
                        } else {
                            value = value * 0.000539957; // Nautical miles
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (useShortString || (int) (value * 4.9709595959) < 1000) {
                            value = (int) (value * 4.9709595959);
                        } else {
                            value = value * 0.049709595959; // chain
                        }
                        break;
                }
                break;
            default:
        }
        return value;
    }

    /**
     * Same choice of unit as convertMetersTo, but it returns the formatted number with its label;
     * a new NumberFormat from App.currentLocale is built on each call so maxFractionDigits does
     * not leak into the shared formatter.
     */
    public static String convertMetersToString(double value, int measureType, int mLengthUnit, boolean useShortString, int maxFractionDigits) {

        String p = "\u00B2"; // the superscript 2 symbol
        NumberFormat numberFormat;

        numberFormat = DecimalFormat.getInstance(App.currentLocale);
        numberFormat.setGroupingUsed(true);

        numberFormat.setMaximumFractionDigits(maxFractionDigits);

        switch (measureType) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        // For example 1500 m with two fraction digits gives "1.5 km" in an English
                        // locale, and 850 m gives "850 m".
                        if (useShortString || value < 1000) {
                            return (numberFormat.format(value) + " m");
                        } else {
                            return (numberFormat.format(value / 1000) + " km");
                        }
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        if (useShortString || value * 0.55 < 1000) {
                            return (numberFormat.format(value * 0.55) + " ken");
                        } else {
                            return (numberFormat.format(value * 0.00025) + " ri");
                        }
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (useShortString || value * 0.625 < 1000) {
                            return (numberFormat.format(value * 0.625) + " b" + p);
                        } else {
                            return (numberFormat.format(value * 0.002) + " l" + p);
                        }

                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        // Feet are truncated before formatting, for example 100 m gives (int)
                        // 328.08 = 328 and "328 ft".
                        if (useShortString || (int) (value * 3.28084) < 1000) {
                            return (numberFormat.format((int) (value * 3.28084)) + " ft");
                        } else {
                            return (numberFormat.format(value * 0.000621371) + " mile");
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (useShortString || (int) (value * 3.28084) < 1000) {
                            return (numberFormat.format((int) (value * 3.28084)) + " ft");
                        } else {
                            return (numberFormat.format(value * 0.000539957) + " nmi"); // Nautical miles
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (useShortString || (int) (value * 1.09361) < 1000) {
                            return (numberFormat.format((int) (value * 1.09361)) + " yd");
                        } else {
                            return (numberFormat.format(value * 0.000621371) + " mile");
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (useShortString || (int) (value * 1.09361) < 1000) {
                            return (numberFormat.format((int) (value * 1.09361)) + " yd");
                        } else {
                            return (numberFormat.format(value * 0.000539957) + " nmi"); // Nautical miles
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (useShortString || (int) (value * 4.9709595959) < 1000) {
                            return (numberFormat.format((int) (value * 4.9709595959)) + " lk");
                        } else {
                            return (numberFormat.format(value * 0.049709595959) + " ch"); // chain
                        }
                }
        }

        // fallback to metric
        if (useShortString || value < 1000) {
            return (numberFormat.format((int) value) + "m");
        } else {
            return (numberFormat.format(value / 1000) + "km");
        }
    }

    /**
     * Formats square meters with the surface unit's label, switching to the larger unit when that
     * unit's value is at least 1, unless useShortString forces the small one; units without a
     * large/small pair always use one conversion.
     */
    public static String convertSquareMetersToString(double value, int measureType, int mSurfaceUnit, boolean useShortString, int maxFractionDigits) {

        String p = "\u00B2"; // the superscript 2 symbol
        NumberFormat numberFormat;

        numberFormat = DecimalFormat.getInstance(App.currentLocale);
        numberFormat.setGroupingUsed(true);

        numberFormat.setMaximumFractionDigits(maxFractionDigits);
        switch (measureType) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mSurfaceUnit) {
                    case Constants.MeasureUnits.SURFACE_METRIC_METER:
                        // The cast applies to value before the multiplication, so for 2,500,000 m²
                        // the test is 2.5 < 1 and the result is "2.5 km²" in an English locale.
                        if (useShortString || (int) value * 0.000001 < 1) {
                            return (numberFormat.format((int) value) + " m" + p);
                        } else {
                            return (numberFormat.format(value * 0.000001) + " km" + p);
                        }
                    case Constants.MeasureUnits.SURFACE_METRIC_ARE_HECTARE:
                        // For example 5000 m² gives (int) 0.5 = 0 ha, so it shows (int) 50 = "50
                        // a"; 25,000 m² gives 2.5 and "2.5 ha".
                        if (useShortString || (int) (value * 0.0001) < 1) {
                            return (numberFormat.format((int) (value * 0.01)) + " a");
                        } else {
                            return (numberFormat.format(value * 0.0001) + " ha");
                        }
                    case Constants.MeasureUnits.SURFACE_METRIC_HECTARE:
                        return (numberFormat.format(value * 0.0001) + " ha");

                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_VLC:
                        return (numberFormat.format((int) (value * 0.0012033)) + " f(v)");

                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_CAST:
                        return (numberFormat.format((int) (value * 0.0001549)) + " f(ca)");

                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_COL:
                        return (numberFormat.format((int) (value * 0.0001555)) + " f(co)");

                    case Constants.MeasureUnits.SURFACE_METRIC_TSUBOTANKEY:
                        if (useShortString || (int) (value * 0.001008) < 1) {
                            return (numberFormat.format((int) (value * 0.3025)) + " ts(bu)");
                        } else {
                            return (numberFormat.format(value * 0.001008) + " tan");
                        }

                    case Constants.MeasureUnits.SURFACE_METRIC_LIMUKEY:
                        if (useShortString || (int) (value * 0.0015) < 1) {
                            return (numberFormat.format((int) (value * 0.15)) + " l" + p);
                        } else {
                            return (numberFormat.format(value * 0.0015) + " mu");
                        }
                    case Constants.MeasureUnits.SURFACE_METRIC_CUERDAKEY:
                        return (numberFormat.format((int) (value * 0.000254427)) + " c");
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mSurfaceUnit) {
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_FOOT_MILE:
                        if (useShortString || (int) (value * 3.861E-7) < 1) {
                            // A square meter is 10.7639 sq ft, so 100 m² shows "1,076 sq ft" after
                            // truncation; the switch to square miles happens once the value
                            // reaches one square mile.
                            return (numberFormat.format((int) (value * 10.7639)) + " sq ft");
                        } else {
                            return (numberFormat.format(value * 3.861E-7) + " sq mi");
                        }
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_YARD_MILE:
                        if (useShortString || (int) (value * 3.861E-7) < 1) {
                            return (numberFormat.format((int) (value * 1.19599)) + " sq yd");
                        } else {
                            return (numberFormat.format(value * 3.861E-7) + " sq mi");
                        }
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_ACRE:
                        // Acres are never truncated and have no small/large pair.
                        return (numberFormat.format(value * 0.000247105) + " acres");

                }
                break;
            default:
                // An unknown measure type gives a bare number with no unit label, truncated below
                // 1000 and divided by 1000 from there.
                if (useShortString || (int) value / 1000 < 1) {
                    return "" + numberFormat.format((int) value);
                } else {
                    return "" + numberFormat.format((value / 1000));
                }
        }

        // fallback to metric
        if (useShortString || (int) value / 1000 < 1) {
            return "" + numberFormat.format((int) value);
        } else {
            return "" + numberFormat.format((value / 1000));
        }
    }

    /**
     * Both convenience overloads use two fraction digits.
     */
    public String getIntermediateDistanceString(float distance) {
        return getIntermediateDistanceString(distance, 2);
    }

    public String getIntermediateDistanceString(BigDecimal distance) {
        return getIntermediateDistanceString(distance, 2);
    }

    /**
     * Uses the current unit settings and the short-length preference.
     */
    public String getIntermediateDistanceString(float distance, int maxFractionDigits) {
        return convertMetersToString(distance, mMeasureUnit, mLengthUnit, isUseShortLength(), maxFractionDigits);
    }

    /**
     * BigDecimal version of convertMetersToString that uses the shared numberFormat and sets its
     * maximum fraction digits in place, so the setting stays for later users of numberFormat; for
     * example 1234.5 m gives 1.2345 km, shown as "1.23 km" with two digits.
     */
    public String getIntermediateDistanceString(BigDecimal distance, int maxFractionDigits) {
        String p = "\u00B2"; // the superscript 2 symbol
        numberFormat.setMaximumFractionDigits(maxFractionDigits);
        numberFormat.setGroupingUsed(true);
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        if (isUseShortLength() || distance.compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance) + " m");
                        } else {
                            // Division by 1000 always has a finite decimal result, so
                            // BigDecimal.divide cannot throw here.
                            return (numberFormat.format(distance.divide(new BigDecimal(1000))) + " km");
                        }
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        // new BigDecimal(double) takes the exact binary value of the factor, so
                        // products carry long expansions that only the formatter rounds.
                        if (isUseShortLength() || distance.multiply(new BigDecimal(0.55)).compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.55))) + " ken");
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.00025))) + " ri");
                        }
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (isUseShortLength() || distance.multiply(new BigDecimal(0.625)).compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.625))) + " b" + p);
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.002))) + " l" + p);
                        }

                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        if (isUseShortLength() || distance.multiply(new BigDecimal(3.28084)).compareTo(new BigDecimal(1000)) < 0) {
                            // toBigInteger drops the fraction, giving whole feet, yards or links
                            // as in the double version.
                            return (numberFormat.format(distance.multiply(new BigDecimal(3.28084)).toBigInteger()) + " ft");
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.000621371))) + " mile");
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (isUseShortLength() || distance.multiply(new BigDecimal(3.28084)).compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance.multiply(new BigDecimal(3.28084)).toBigInteger()) + " ft");
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.000539957))) + " nmi"); // Nautical miles
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (isUseShortLength() || distance.multiply(new BigDecimal(1.09361)).compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance.multiply(new BigDecimal(1.09361)).toBigInteger()) + " yd");
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.000621371))) + " mile");
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (isUseShortLength() || distance.multiply(new BigDecimal(1.09361)).compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance.multiply(new BigDecimal(1.09361)).toBigInteger()) + " yd");
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.000539957))) + " nmi"); // Nautical miles
                        }
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (isUseShortLength() || distance.multiply(new BigDecimal(4.9709595959)).compareTo(new BigDecimal(1000)) < 0) {
                            return (numberFormat.format(distance.multiply(new BigDecimal(4.9709595959)).toBigInteger()) + " lk");
                        } else {
                            return (numberFormat.format(distance.multiply(new BigDecimal(0.049709595959))) + " ch"); // chain
                        }


                }
        }


        // fallback to metric
        if (isUseShortLength() || distance.compareTo(new BigDecimal(1000)) < 0) {
            return (numberFormat.format(distance.toBigInteger()) + "m");
        } else {
            return (numberFormat.format(distance.divide(new BigDecimal(1000))) + "km");
        }
    }

    /**
     * Uses the current surface settings, the short-surface preference and two fraction digits.
     */
    public String getAreaString(double area) {
        return convertSquareMetersToString(area, mMeasureUnit, mSurfaceUnit, isUseShortSurface(), 2);
    }

    /**
     * BigDecimal counterpart of convertSquareMetersToString that formats with the shared
     * numberFormat, so its fraction digits are whatever was last set (two unless a distance call
     * changed them).
     */
    public String getAreaString(BigDecimal area) {
        String p = "\u00B2";
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mSurfaceUnit) {
                    case Constants.MeasureUnits.SURFACE_METRIC_METER:
                        // Large-unit choice follows the same thresholds as the double version, for
                        // example 2,500,000 m² gives "2.5 km²".
                        if (isUseShortSurface() || area.multiply(new BigDecimal(0.000001)).doubleValue() < 1) {
                            return (numberFormat.format(area.toBigInteger()) + " m" + p);
                        } else {
                            return (numberFormat.format(area.multiply(new BigDecimal(0.000001))) + " km" + p);
                        }
                    case Constants.MeasureUnits.SURFACE_METRIC_ARE_HECTARE:
                        if (isUseShortSurface() || area.multiply(new BigDecimal(0.0001)).doubleValue() < 1) {
                            // Ares are formatted from the double value without truncation here, so
                            // 5000.5 m² shows "50.01 a".
                            return (numberFormat.format(area.multiply(new BigDecimal(0.01)).doubleValue()) + " a");
                        } else {
                            return (numberFormat.format(area.multiply(new BigDecimal(0.0001))) + " ha");
                        }
                    case Constants.MeasureUnits.SURFACE_METRIC_HECTARE:
                        return (numberFormat.format(area.multiply(new BigDecimal(0.0001))) + " ha");

                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_VLC:
                        return (numberFormat.format(area.multiply(new BigDecimal(0.0012033)).toBigInteger()) + " f(v)");

                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_CAST:
                        return (numberFormat.format(area.multiply(new BigDecimal(0.0001549)).toBigInteger()) + " f(ca)");

                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_COL:
                        return (numberFormat.format(area.multiply(new BigDecimal(0.0001555)).toBigInteger()) + " f(co)");

                    case Constants.MeasureUnits.SURFACE_METRIC_TSUBOTANKEY:
                        if (isUseShortSurface() || area.multiply(new BigDecimal(0.001008)).doubleValue() < 1) {
                            return (numberFormat.format(area.multiply(new BigDecimal(0.3025)).toBigInteger()) + " ts(bu)");
                        } else {
                            return (numberFormat.format(area.multiply(new BigDecimal(0.001008))) + " tan");
                        }

                    case Constants.MeasureUnits.SURFACE_METRIC_LIMUKEY:
                        if (isUseShortSurface() || area.multiply(new BigDecimal(0.0015)).doubleValue() < 1) {
                            return (numberFormat.format(area.multiply(new BigDecimal(0.15)).toBigInteger()) + " l" + p);
                        } else {
                            return (numberFormat.format(area.multiply(new BigDecimal(0.0015))) + " mu");
                        }
                    case Constants.MeasureUnits.SURFACE_METRIC_CUERDAKEY:
                        return (numberFormat.format(area.multiply(new BigDecimal(0.000254427)).toBigInteger()) + " c");
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mSurfaceUnit) {
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_FOOT_MILE:
                        if (isUseShortSurface() || area.multiply(new BigDecimal(3.861E-7)).doubleValue() < 1) {
                            return (numberFormat.format(area.multiply(new BigDecimal(10.7639)).toBigInteger()) + " sq ft");
                        } else {
                            return (numberFormat.format(area.multiply(new BigDecimal(3.861E-7))) + " sq mi");
                        }
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_YARD_MILE:
                        if (isUseShortSurface() || area.multiply(new BigDecimal(3.861E-7)).doubleValue() < 1) {
                            return (numberFormat.format(area.multiply(new BigDecimal(1.19599)).toBigInteger()) + " sq yd");
                        } else {
                            return (numberFormat.format(area.multiply(new BigDecimal(3.861E-7))) + " sq mi");
                        }
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_ACRE:
                        return (numberFormat.format(area.multiply(new BigDecimal(0.000247105))) + " acres");

                }
                break;
            default:
                //fallback to metric
                if (isUseShortSurface() || area.divide(new BigDecimal(1000)).doubleValue() < 1) {

                    return "" + numberFormat.format(area.toBigInteger());
                } else {
                    return "" + numberFormat.format((area.divide(new BigDecimal(1000))));
                }

        }

        // fallback to metric
        if (isUseShortSurface() || area.divide(new BigDecimal(1000)).doubleValue() < 1) {
            return "" + numberFormat.format(area.toBigInteger());
        } else {
            return "" + numberFormat.format((area.divide(new BigDecimal(1000))));
        }

    }

    /**
     * Adds the small-unit label to an already converted value without converting it; unknown
     * settings return only the label "m" with no number.
     */
    public String getWithShortUnit(double value) {
        String p = "\u00B2";
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        return numberFormat.format(value) + " m";
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        return numberFormat.format(value) + " ken";
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        return numberFormat.format(value) + " b" + p;
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        return numberFormat.format(value) + " ft";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        return numberFormat.format(value) + " ft";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        return numberFormat.format(value) + " yd";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        return numberFormat.format(value) + " yd";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        return numberFormat.format(value) + " lk";
                }
                break;
        }

        // fallback to metric
        return "m";
    }

    /**
     * Adds the large-unit label to an already converted value; unknown settings return only "km"
     * with no number.
     */
    public String getWithLongUnit(double value) {
        String p = "\u00B2";
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        return numberFormat.format(value) + " km";
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        return numberFormat.format(value) + " ri";
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        return numberFormat.format(value) + " l" + p;
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        return numberFormat.format(value) + " mile";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        return numberFormat.format(value) + " nmi";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        return numberFormat.format(value) + " mile";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        return numberFormat.format(value) + " nmi";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        return numberFormat.format(value) + " ch";
                }
                break;
        }

        // fallback to metric
        return "km";
    }

    /**
     * Uses the short-length preference to decide which unit value is expressed in.
     */
    public double convertToMeters(double value) {
        return convertToMeters(value, isUseShortLength());
    }

    /**
     * Inverse of the display conversions: divides by the same factor used to show the unit, for
     * example 2 miles gives 2 / 0.000621371 ≈ 3218.7 m and 500 ft gives 500 / 3.28084 ≈ 152.4 m;
     * unknown settings return 0 instead of passing the value through.
     */
    public double convertToMeters(double value, boolean useShortLength) {
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        // Metric short length is already meters, so only the km case is scaled.
                        if (!useShortLength) {
                            value = value * 1000;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        if (useShortLength) {
                            value = value / 0.55;
                        } else {
                            value = value / 0.00025;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (useShortLength) {
                            value = value / 0.625;
                        } else {
                            value = value / 0.002;
                        }
                        break;
                    default:
                        value = 0;
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        if (useShortLength) {
                            value = value / 3.28084;
                        } else {
                            value = value / 0.000621371;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (useShortLength) {
                            value = value / 3.28084;
                        } else {
                            value = value / 0.000539957;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (useShortLength) {
                            value = value / 1.09361;
                        } else {
                            value = value / 0.000621371;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (useShortLength) {
                            value = value / 1.09361;
                        } else {
                            value = value / 0.000539957;
                        }
                        break;
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (useShortLength) {
                            value = value / 4.9709595959;
                        } else {
                            value = value / 0.049709595959;
                        }
                        break;
                    default:
                        value = 0;
                }
                break;
            default:
                value = 0;
        }
        return value;
    }

    /**
     * Sums the area of every polygon that is not a hole, under mLocker; the polygon list is read
     * before the lock is taken. With no geometries it returns zero.
     */
    public BigDecimal getTotalArea() {
        BigDecimal totalArea = new BigDecimal(0);
        if (mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();
            synchronized (mLocker) {
                for (AwesomePolygon p : polys) {
                    if (!p.isHole()) {
                        // The polygon's stored area is used without checking its holes, so any
                        // area subtraction must already be in that value.
                        totalArea = totalArea.add(new BigDecimal(p.area));
                    }
                }
            }
        }
        return totalArea;
    }

    public String getTotalAreaString() {
        return getAreaString(getTotalArea());
    }

    /**
     * Same walk as getTotalArea, summing perimeters of polygons that are not holes.
     */
    public BigDecimal getTotalPerimeter() {
        BigDecimal totalPerimeter = new BigDecimal(0);
        if (mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();
            synchronized (mLocker) {
                for (AwesomePolygon p : polys) {
                    if (!p.isHole()) {
                        totalPerimeter = totalPerimeter.add(new BigDecimal(p.getPerimeter()));
                    }
                }
            }
        }
        return totalPerimeter;
    }

    /**
     * Formatted with the current length settings and the shared numberFormat's fraction digits.
     */
    public String getTotalPerimeterString() {
        return getIntermediateDistanceString(getTotalPerimeter());
    }

    public String getDistanceUnit() {
        return getDistanceUnit(isUseShortLength());
    }

    /**
     * value true gives the small-unit label, false the large one; unknown settings fall back to
     * "m" or "km".
     */
    public String getDistanceUnit(boolean value) {
        String p = "\u00B2";
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_METRIC_METER:
                        return value ? "m" : "km";
                    case Constants.MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        return value ? "ken" : "ri";
                    case Constants.MeasureUnits.LENGTH_METRIC_BULIKEY:
                        return value ? "b" + p : "l" + p;
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        return value ? "ft" : "mile";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        return value ? "ft" : "nmi";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        return value ? "yd" : "mile";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        return value ? "yd" : "nmi";
                    case Constants.MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        return value ? "lk" : "ch";
                }
                break;
        }

        // in case of emergency fallback to Metric
        return value ? "m" : "km";
    }

    /**
     * Picks the label from the short-surface preference alone, while the formatters also switch on
     * the value's size, so this label can differ from the one inside a formatted area.
     */
    public String getAreaUnit() {
        String p = "\u00B2";
        switch (mMeasureUnit) {
            case Constants.MeasureUnits.UNIT_METRIC:
                switch (mSurfaceUnit) {
                    case Constants.MeasureUnits.SURFACE_METRIC_METER:
                        return isUseShortSurface() ? ("m" + p) : ("km" + p);
                    case Constants.MeasureUnits.SURFACE_METRIC_ARE_HECTARE:
                        return isUseShortSurface() ? "a" : "ha";
                    case Constants.MeasureUnits.SURFACE_METRIC_HECTARE:
                        return "ha";
                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_VLC:
                        return "f(v)";
                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_CAST:
                        return "f(ca)";
                    case Constants.MeasureUnits.SURFACE_METRIC_FANEGA_COL:
                        return "f(co)";
                    case Constants.MeasureUnits.SURFACE_METRIC_TSUBOTANKEY:
                        return isUseShortSurface() ? "ts(bu)" : "tan";
                    case Constants.MeasureUnits.SURFACE_METRIC_LIMUKEY:
                        return isUseShortSurface() ? "l" + p : "mu";
                    case Constants.MeasureUnits.SURFACE_METRIC_CUERDAKEY:
                        return "c";
                }
                break;
            case Constants.MeasureUnits.UNIT_IMPERIAL:
                switch (mSurfaceUnit) {
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_FOOT_MILE:
                        return isUseShortSurface() ? "sq ft" : "sq mi";
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_YARD_MILE:
                        return isUseShortSurface() ? "sq yd" : "sq mi";
                    case Constants.MeasureUnits.SURFACE_IMPERIAL_ACRE:
                        return "acres";
                }
                break;
            default: // fallback to metric
                return isUseShortSurface() ? ("m" + p) : ("km" + p);
        }

        // fallback to metric
        return isUseShortSurface() ? ("m" + p) : ("km" + p);
    }

    /**
     * Preference read on each call; false means the large distance unit.
     */
    public boolean isUseShortLength() {
        return privatePrefs.getBoolean("use-short-length", false);
    }

    /**
     * Preference read on each call; false means the large surface unit.
     */
    public boolean isUseShortSurface() {
        return privatePrefs.getBoolean("use-short-surface", false);
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isUserLocationShown() {
        return privatePrefs.getBoolean("show-user-location", true);
    }

    public void setApplicationListener(ActivityAppCommunicator value) {
        activityCallback = value;
    }

    /**
     * Created once; the "description-size" preference is only read at creation, so later changes
     * to it do not affect an existing generator.
     */
    public TextIconGenerator getPointDescriptionGenerator() {
        if (pointDescriptionGenerator == null) {
            pointDescriptionGenerator = new TextIconGenerator(this);
            pointDescriptionGenerator.setStyle(2);
            pointDescriptionGenerator.setTextSize(privatePrefs.getInt("description-size", 15));
            pointDescriptionGenerator.setContentPadding(0, 0, 0, 0);
        }
        return pointDescriptionGenerator;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Applies to every polygon under mLocker; spots are not affected.
     */
    public void setGeodesic(boolean value) {
        if (mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();
            synchronized (mLocker) {
                for (AwesomePolygon p : polys) {
                    p.setGeodesic(value);
                }
            }
        }
    }

    /**
     * Keeps a forward and a reverse map in step; putting an item that already has a marker
     * replaces the forward entry but leaves the old marker's reverse entry behind.
     */
    private static class MarkerCache<T> {

        private Map<T, Marker> mCache = new HashMap<>();
        private Map<Marker, T> mCacheReverse = new HashMap<>();

        /**
         * Get the marker cached for an object
         *
         * @param item object that gives marker a unique identity via hashCode()
         *             and comparison
         */
        public Marker get(T item) {
            return mCache.get(item);
        }

        /**
         * Get the object cached for a marker
         */
        public T get(Marker m) {
            return mCacheReverse.get(m);
        }

        public void put(T item, Marker m) {
            mCache.put(item, m);
            mCacheReverse.put(m, item);
        }

        /**
         * Looks up the item first so both directions are removed; an unknown marker leads to
         * removing a null key, which HashMap treats as a no-op here.
         */
        public void remove(Marker m) {
            T item = mCacheReverse.get(m);
            mCacheReverse.remove(m);
            mCache.remove(item);
        }

        public void clear() {
            mCache.clear();
            mCacheReverse.clear();
        }
    }

    // Runs the cluster and clear map operations on the main thread
    static class AwesomeHandler extends Handler {
        /**
         * Binding to the main looper makes every message run on the UI thread, whichever thread
         * posted it.
         */
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both message kinds carry the App instance in obj.
            App app = (App) msg.obj;
            switch (msg.what) {
                case MSG_CLUSTER:
                    // cluster(force) only posts when mClusterManager is non-null, and this line
                    // relies on that still being true when the message runs.
                    app.mClusterManager.cluster();
                    break;
                case MSG_CLEAR_MAP:
                    // Same steps as the map part of clearMap: notify the tile provider, clear the
                    // map, re-add the tile overlay, then clear cluster items, notify the activity
                    // and wipe the undo table.
                    GoogleMap gm = app.mMap;
                    if (gm != null) {
                        if (app.mTileProvider != null) {
                            app.mTileProvider.onMapCleared();
                        }
                        gm.clear();
                        if (app.mTileProvider != null) {
                            app.mTileProvider.onMapCleared();
                            gm.addTileOverlay(new TileOverlayOptions().tileProvider(app.mTileProvider));
                        }
                    }

                    if (app.mClusterManager != null) {
                        app.mClusterManager.clearItems();
                    }
                    if (app.activityCallback != null) {
                        app.activityCallback.onMapCleared();
                    }

                    app.clearUndo();
                    break;
            }
        }
    }

    /**
     * Removes one or more polygons off the main thread, holding back reclustering until all are
     * gone.
     */
    static class RemovePolygonTask extends AsyncTask<AwesomePolygon, Void, Void> {

        private App app;

        public RemovePolygonTask(App app) {
            this.app = app;
        }

        @Override
        protected Void doInBackground(AwesomePolygon... toRemoveArr) {
            Logger.i(TAG, "removing poly task here...");
            // Blocks non-forced cluster() calls while the model is being changed; it is reset to
            // true even when the array is null.
            app.canCluster = false;
            if (toRemoveArr != null) {
                for (AwesomePolygon toRemove : toRemoveArr) {
                    app.confirmRemovePolygon(toRemove);
                    // After a hole is removed its parent polygon rebuilds its hole list so the
                    // parent's shape no longer includes it.
                    if (toRemove.isHole && toRemove.parent != null) {
                        toRemove.parent.refreshHoles();
                    }
                }
            }
            app.canCluster = true;
            // A single recluster request is posted to the main thread after all removals.
            app.cluster();

            return null;
        }
    }
}
