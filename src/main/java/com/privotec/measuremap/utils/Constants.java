/*
 * Collects the app's fixed values in static nested holder classes. These cover ellipsoid axis
 * tables, action and intent-extra identifiers, settings key names, and integer codes for units,
 * map types, crosshair operations and modes, device and file-browser types. They also cover
 * activity request codes, file extensions and service key strings. Apart from the array elements,
 * which Java leaves writable, every field is a final constant. Dirs is the only nested class with
 * logic: it builds paths under the external storage root and picks a disk cache directory, falling
 * back to internal storage and returning null when a lookup throws.
 */
package com.privotec.measuremap.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Has no members of its own; everything is reached through a nested class, e.g.
 * Constants.PrivatePrefs.KEY_MAP_TYPE or Constants.Dirs.getAppDir(name).
 */
public final class Constants {

	public final static class ApiKeys {
		public final static String BROWSER_API_KEY = "YOUR_BROWSER_API_KEY";
	}
	
	/**
	 * Holds reference ellipsoids in two separate indexings. The named MINOR/MAJOR pairs, in
	 * metres, are collected into the 23-entry MINORS and MAJORS tables. EQUATORIAL_RADIUS and
	 * ECCENTRICITY_SQUARED form a second pair of 35-entry tables in an order of their own. An
	 * index taken from one family must only be used with that family.
	 */
	public final static class Ellipsoide {

        /**
         * Ellipsoid model constants: semi-minor and semi-major axes.
         */
        public final static double WGS_84_MINOR = 6.3567523142e6;  // in meters
        public final static double WGS_84_MAJOR = 6378137.0;       // in meters
        /**
         * WGS_84 and GRS_80 share the same semi-major axis, and their semi-minor axes differ by
         * 0.0001 m, so anything computed from either differs by a fraction of a millimetre.
         */
        public final static double GRS_80_MINOR = 6.3567523141e6;  // in meters
        public final static double GRS_80_MAJOR = 6378137.0;       // in meters
        public final static double WGS_72_MINOR = 6.35675052e6;    // in meters
        public final static double WGS_72_MAJOR = 6378135.0;       // in meters
        public final static double AIRY_1830_MINOR = 6.356256909e6;          // in meters
        public final static double AIRY_1830_MAJOR = 6377563.396;            // in meters
        public final static double MODIFIED_AIRY_MINOR = 6.356034448e6;      // in meters
        public final static double MODIFIED_AIRY_MAJOR = 6377340.189;        // in meters
        /**
         * AUSTRALIAN_1965 has the same two axes as SOUTH_AMERICAN_1969 and the same major axis as
         * INDONESIAN_1974, so MAJORS holds 6378160.0 at indices 2, 17 and 21.
         */
        public final static double AUSTRALIAN_1965_MINOR = 6.356774719e6;    // in meters
        public final static double AUSTRALIAN_1965_MAJOR = 6378160.0;        // in meters
        public final static double BESSEL_1841_MINOR = 6356078.963;          // in meters
        public final static double BESSEL_1841_MAJOR = 6377397.155;          // in meters
        public final static double BESSEL_1841_NAMIBIA_MINOR = 6.356165383e6;// in meters
        public final static double BESSEL_1841_NAMIBIA_MAJOR = 6377483.865;  // in meters
        public final static double CLARKE_1866_MINOR = 6.3565838e6;          // in meters
        public final static double CLARKE_1866_MAJOR = 6378206.4;            // in meters
        public final static double CLARKE_1880_MINOR = 6356514.870;          // in meters
        public final static double CLARKE_1880_MAJOR = 6378249.145;          // in meters
        public final static double EVEREST_1830_INDIA_MINOR = 6.356075413e6; // in meters
        public final static double EVEREST_1830_INDIA_MAJOR = 6377276.345;   // in meters
        public final static double EVEREST_1956_INDIA_MINOR = 6.356100228e6; // in meters
        public final static double EVEREST_1956_INDIA_MAJOR = 6377301.243;   // in meters
        public final static double EVEREST_1969_MALAYSIA_MINOR = 6356094.668;// in meters
        public final static double EVEREST_1969_MALAYSIA_MAJOR = 6377295.664;// in meters
        public final static double EVEREST_PAKISTAN_MINOR = 6.356109571e6;   // in meters
        public final static double EVEREST_PAKISTAN_MAJOR = 6377309.613;     // in meters
        public final static double EVEREST_1830_MALAYSIA_MINOR = 6.356097550e6;// in meters
        public final static double EVEREST_1830_MALAYSIA_MAJOR = 6377298.556; // in meters
        public final static double EVEREST_1964_MALAYSIA_SINGAPORE_MINOR = 6.356103039e6;// in meters
        public final static double EVEREST_1964_MALAYSIA_SINGAPORE_MAJOR = 6377304.063;  // in meters
        public final static double FISHER_1960_MINOR = 6356773.320;          // in meters
        public final static double FISHER_1960_MAJOR = 6378155.0;            // in meters
        public final static double HELMERT_1906_MINOR = 6.35681817e6;        // in meters
        public final static double HELMERT_1906_MAJOR = 6378200.0;           // in meters
        public final static double HOUGH_1906_MINOR = 6.356794343e6;         // in meters
        public final static double HOUGH_1906_MAJOR = 6378270.0;             // in meters
        public final static double INDONESIAN_1974_MINOR = 6.356774504e6;    // in meters
        public final static double INDONESIAN_1974_MAJOR = 6378160.0;        // in meters
        public final static double INTERNATIONAL_1924_MINOR = 6356911.946;   // in meters
        public final static double INTERNATIONAL_1924_MAJOR = 6378388.0;     // in meters
        public final static double KRASSOVSKY_1940_MINOR = 6.356863019e6;    // in meters
        public final static double KRASSOVSKY_1940_MAJOR = 6378245.0;        // in meters
        public final static double SOUTH_AMERICAN_1969_MINOR = 6.356774719e6;// in meters
        public final static double SOUTH_AMERICAN_1969_MAJOR = 6378160.0;    // in meters

        /**
         * Holds the semi-minor axes of 23 ellipsoids. Index i here and index i in MAJORS name the
         * same ellipsoid: 0 is WGS_84, 14 is GRS_80 and 22 is WGS_72. The two arrays must
         * therefore be edited together, keeping their length and order equal. After WGS_84 at
         * index 0, the entries run alphabetically rather than in declaration order.
         */
        public final static double MINORS[] = {
                WGS_84_MINOR,
                AIRY_1830_MINOR,
                AUSTRALIAN_1965_MINOR,
                BESSEL_1841_MINOR,
                BESSEL_1841_NAMIBIA_MINOR,
                CLARKE_1866_MINOR,
                CLARKE_1880_MINOR,
                EVEREST_1830_INDIA_MINOR,
                EVEREST_1830_MALAYSIA_MINOR,
                EVEREST_1956_INDIA_MINOR,
                EVEREST_1964_MALAYSIA_SINGAPORE_MINOR,
                EVEREST_1969_MALAYSIA_MINOR,
                EVEREST_PAKISTAN_MINOR,
                FISHER_1960_MINOR,
                GRS_80_MINOR,
                HELMERT_1906_MINOR,
                HOUGH_1906_MINOR,
                INDONESIAN_1974_MINOR,
                INTERNATIONAL_1924_MINOR,
                KRASSOVSKY_1940_MINOR,
                MODIFIED_AIRY_MINOR,
                SOUTH_AMERICAN_1969_MINOR,
                WGS_72_MINOR
        };
        /**
         * Holds the semi-major axes in the same order as MINORS; e.g. MAJORS[1] = 6377563.396 and
         * MINORS[1] = 6356256.909 are both AIRY_1830. Flattening per index is (a − b) / a; for
         * index 0 that gives (6378137.0 − 6356752.3142) / 6378137.0 ≈ 0.0033528, about 1/298.257.
         */
        public final static double MAJORS[] = {
                WGS_84_MAJOR,
                AIRY_1830_MAJOR,
                AUSTRALIAN_1965_MAJOR,
                BESSEL_1841_MAJOR,
                BESSEL_1841_NAMIBIA_MAJOR,
                CLARKE_1866_MAJOR,
                CLARKE_1880_MAJOR,
                EVEREST_1830_INDIA_MAJOR,
                EVEREST_1830_MALAYSIA_MAJOR,
                EVEREST_1956_INDIA_MAJOR,
                EVEREST_1964_MALAYSIA_SINGAPORE_MAJOR,
                EVEREST_1969_MALAYSIA_MAJOR,
                EVEREST_PAKISTAN_MAJOR,
                FISHER_1960_MAJOR,
                GRS_80_MAJOR,
                HELMERT_1906_MAJOR,
                HOUGH_1906_MAJOR,
                INDONESIAN_1974_MAJOR,
                INTERNATIONAL_1924_MAJOR,
                KRASSOVSKY_1940_MAJOR,
                MODIFIED_AIRY_MAJOR,
                SOUTH_AMERICAN_1969_MAJOR,
                WGS_72_MAJOR
        };

        /**
         * Holds 35 semi-major axes in an order unrelated to MAJORS. Index 5 here is a bare
         * 6378137.0 while MAJORS[5] is CLARKE_1866_MAJOR, which sits at index 6 in this table.
         * Entries written as bare literals have no named semi-minor partner in this class, so for
         * them only this radius and the squared eccentricity at the same index exist. This array
         * must keep exactly as many entries as ECCENTRICITY_SQUARED.
         */
        public final static double EQUATORIAL_RADIUS[] = {
                WGS_84_MAJOR,
                AIRY_1830_MAJOR,
                AUSTRALIAN_1965_MAJOR,
                BESSEL_1841_MAJOR,
                BESSEL_1841_NAMIBIA_MAJOR,
                6378137.0,
                CLARKE_1866_MAJOR,
                CLARKE_1880_MAJOR,
                6377019.257,
                EVEREST_1830_INDIA_MAJOR,
                EVEREST_1956_INDIA_MAJOR,
                EVEREST_1830_MALAYSIA_MAJOR,
                EVEREST_1964_MALAYSIA_SINGAPORE_MAJOR,
                EVEREST_1969_MALAYSIA_MAJOR,
                EVEREST_PAKISTAN_MAJOR,
                FISHER_1960_MAJOR,
                6378150.0,
                6378137.0,
                6378160.0,
                6378137.0,
                HELMERT_1906_MAJOR,
                HOUGH_1906_MAJOR,
                6378273.0,
                6378140.0,
                INDONESIAN_1974_MAJOR,
                INTERNATIONAL_1924_MAJOR,
                KRASSOVSKY_1940_MAJOR,
                MODIFIED_AIRY_MAJOR,
                6377304.0,
                6378155.0,
                6378136.0,
                SOUTH_AMERICAN_1969_MAJOR,
                6378165.0,
                6378145.0,
                WGS_72_MAJOR
        };
        /**
         * Holds squared first eccentricities, e² = (a² − b²) / a², paired by index with
         * EQUATORIAL_RADIUS. As a check, WGS_84_MAJOR and WGS_84_MINOR give (6378137.0² −
         * 6356752.3142²) / 6378137.0² ≈ 0.0066944, which is the value at index 0. The semi-minor
         * axis of any entry can be recovered as a·sqrt(1 − e²) using the radius at the same index.
         */
        public final static double ECCENTRICITY_SQUARED[] = {
                0.006694380004260827,
                0.006670540074149084,
                0.006694541915624534,
                0.006674372174974933,
                0.006674372221277079,
                0.0066943800229,
                0.006768657997291184,
                0.0068035111421552025,
                0.006655555555,
                0.0066378466740345775,
                0.006637846745256864,
                0.006637846724250804,
                0.006637846628060143,
                0.006637846603695205,
                0.006637533917877878,
                0.006693421773829873,
                0.006693422,
                0.00669437999014132,
                0.006694605,
                0.006694380035512838,
                0.006693421506675721,
                0.0067226701580694265,
                0.006693882828637784,
                0.00669438499958797,
                0.0066946091071419115,
                0.006722670062316669,
                0.0066934215520398155,
                0.006670539980773649,
                0.006637847,
                0.006693422,
                0.00669436619309986,
                0.006694541915624534,
                0.006693422,
                0.006694542,
                0.00669431778329633
        };
    }
	
	/**
	 * Holds action identifier strings that are matched by their value, not by field name. A sender
	 * and a receiver therefore stay paired only while both refer to the same field here.
	 */
	public final static class Actions {
		public final static String ACTION_CHANGE_CROSSHAIR_MODE = "com.privotec.agromeasuremappro.action.CHANGE_CROSSHAIR_MODE";
		public final static String ACTION_SHOW_DIALOG = "com.privotec.agromeasuremappro.action.SHOW_DIALOG";
		public final static String ACTION_ON_POLYGONS_CHANGED = "com.privotec.agromeasuremappro.action.ON_POLYGONS_CHANGED";
		public final static String ACTION_CHECK_POLYGON_CONTAINED = "com.privotec.agromeasuremappro.action.CHECK_POLYGON_CONTAINED";
		public final static String ACTION_POLYGON_MEASURES_CHANGED = "com.privotec.agromeasuremappro.action.POLYGON_MEASURES_CHANGED";
		public final static String ACTION_PLAY_SOUND = "com.privotec.agromeasuremappro.action.PLAY_SOUND";
		public final static String ACTION_PMS_RESPONSE_CODE = "com.privotec.wheelitoff.actions.PMS_RESPONSE_CODE";
		public final static String ACTION_OPEN_LEFT_MENU = "com.privotec.agromeasuremappro.action.OPEN_LEFT_MENU";
	}
	
	/**
	 * Kept apart from Actions: holds the one action string for a received push message.
	 */
	public final static class Parse {
		public final static String ACTION_PARSE_PUSH_RECEIVED = "com.privotec.measuremap.action.PARSE_PUSH_RECEIVED";
	}
	
	/**
	 * Holds the settings store name and the key strings written into it. An entry saved under one
	 * of these values is found again only under that exact value. Renaming a field is harmless,
	 * but editing a value loses access to data already saved under the old string.
	 */
	public final static class PrivatePrefs {
		public final static String PREFS_NAME_SETTINGS = "prefs_settings";
		
		public final static String KEY_MAP_TYPE = "map-type";
		public final static String KEY_UNIT_MEASURE = "measure-unit";
		public final static String KEY_UNIT_LENGTH = "length-unit";
		public final static String KEY_UNIT_SURFACE = "surface-unit";
		public final static String KEY_AREA_COLOR = "area-color";
		public final static String KEY_AREA_COLOR_PROGRESS = "area-color-progress";
		public final static String KEY_AREA_TRANS = "area-trans";
		public final static String KEY_LINE_COLOR = "line-color";
		public final static String KEY_LINE_COLOR_PROGRESS = "line-color-progress";
		public final static String KEY_LINE_WIDTH = "line-width";
		public final static String KEY_DEVELOPER_PAYLOAD = "developer-payload";
		public final static String KEY_APP_OPEN = "is-app-open";
		public final static String KEY_DESCRIPTION_SIZE = "description-size";
		public final static String KEY_DESCRIPTION_ALPHA = "description-alpha";
		public final static String KEY_DISTANCE_SIZE = "distance-size";
		public final static String KEY_DISTANCE_ALPHA = "distance-alpha";
		public final static String KEY_LAST_GEO_ID = "new-geo-id";
		public final static String KEY_DROPBOX_TOKEN = "dropbox-token";
		public final static String KEY_EXTRA_MAPS_PURCHASED = "extra-maps-purchased";
		public final static String KEY_CROSSHAIR_MODE = "crosshair-mode";
		public final static String KEY_SPEN_CROSSHAIR_MODE = "spen-crosshair-mode";
		public final static String KEY_PREVIEW_CROSSHAIR_OPERATION = "preview-crosshair-operation";
		public final static String KEY_SHOW_PINS = "show-pins";
		public final static String KEY_SHOW_LABELS = "show-labels";
		public final static String KEY_SHOW_POLYGONS = "show-polygons";
		public final static String KEY_SHOW_HOLES = "show-holes";
		public final static String KEY_SHOW_ROADS = "show_roads";
		public final static String KEY_SHOW_CROSSHAIR = "show-crosshair";
		public final static String KEY_SETTING_CROSSHAIR_TAP = "crosshair-tap";
		public final static String KEY_SETTING_USE_SHORT_LENGTH = "use-short-length";
		public final static String KEY_SETTING_USE_SHORT_SURFACE = "use-short-surface";
		public final static String KEY_SETTING_SLEEP_MODE = "sleep-mode";
		public final static String KEY_SETTING_PIN_SOUND = "pin-sound";
		public final static String KEY_SETTING_USER_LOCATION = "show-user-location";
		public final static String KEY_SETTING_SHOW_COMPASS_PICS = "show-compass-in-pics";
		public final static String KEY_SETTING_SHOW_SCALE_BAR = "show-scale-bar";
		public final static String KEY_SETTING_GEODESIC = "is-geodesic";
		public final static String KEY_SETTING_IMAGES_WIFI_ONLY = "download-wifi-only";
		public final static String KEY_SETTING_SHOW_BUILDINGS = "show-buildings";
		public final static String KEY_TOOLBAR_BOTTOM_OPEN = "toolbar-bottom-open";
		public final static String KEY_MULTI_FILE_TUTORIAL = "multi-file-tutorial";
		public final static String KEY_HD_TILES = "hd-tiles";
		public final static String KEY_CACHE_MAP = "cache-map";
		public final static String KEY_CURRENT_TILE_PROVIDER = "current-tile-provider";
		public final static String KEY_FIRST_INSTALL = "is-first-install";
		public final static String KEY_SLIDEME_HELP = "is-slideme-help";
		public final static String KEY_PARSE_PUSH_JSON= "parse-json";
		public final static String KEY_HAS_PARSE_PUSH= "has-parse-push";
		public final static String KEY_EXPORT_CSV = "export-csv";
		public final static String KEY_EXPORT_GPX = "export-gpx";
		public final static String KEY_EXPORT_KML = "export-kml";
		public final static String KEY_EXPORT_MMP = "export-mmp";
		public final static String KEY_EXPORT_PNG = "export-png";
		public final static String KEY_EXPORT_PDF = "export-pdf";
		public final static String KEY_SETTING_TRANS_TOOLBAR = "transparent-toolbar";
		public final static String KEY_COORDINATE_UNIT = "coordinate-unit";
		public final static String KEY_SETTING_UTM_DATUM = "utm-datum-index";
		public final static String KEY_PMS_CLIENT_ID = "pms-client-id";
		public final static String KEY_PMS_CLIENT_NAME = "pms-client-name";
		public final static String KEY_PMS_PASSWORD = "pms-password";
		public final static String KEY_PMS_USERNAME = "pms-username";
		public final static String KEY_PMS_LAYERS_TYPE = "pms-layers-type";
		public final static String KEY_LAST_VERSION = "last-version";
		public final static String KEY_SETTING_INTERMEDIATE_DIST = "intermediate-distances";
		public final static String KEY_BUFFER_JOIN_STYLE = "buffer-join-style";
		public final static String KEY_SHOW_SPOT_MSG = "show-spot-msg";
		public final static String KEY_PMS_SIGNED_IN = "pms-signed-in";
		public final static String KEY_DEFAULT_SPOT_ICON = "default-spot-icon";
		public final static String KEY_PMS_PROPOSAL_ID = "pms-proposal-id";
		public final static String KEY_PMS_PROPOSAL_NAME = "pms-proposal-name";
		public final static String KEY_PMS_INCLUDE_MEASURES = "pms-include-measures";
	}
	
	/**
	 * Coordinate display codes 0 to 4; all are distinct, so a stored value maps to exactly one
	 * format.
	 */
	public final static class CoordinateUnit {
		public final static int UNIT_DECIMAL = 0;
		public final static int UNIT_DMS = 1;
		public final static int UNIT_DM = 2;
		public final static int UNIT_UTM = 3;
		public final static int UNIT_OS = 4;
	}
	
	/**
	 * Codes come in two layers. UNIT_METRIC (0) or UNIT_IMPERIAL (1) picks the system, and the
	 * LENGTH_* and SURFACE_* codes restart at 0 inside each system. A stored length or surface
	 * code means nothing without its system: 0 is LENGTH_METRIC_METER under UNIT_METRIC but
	 * LENGTH_IMPERIAL_FOOT_MILE under UNIT_IMPERIAL. Likewise 2 is SURFACE_METRIC_HECTARE or
	 * SURFACE_IMPERIAL_ACRE depending on the system.
	 */
	public final static class MeasureUnits {
		public final static int UNIT_METRIC = 0;
		public final static int LENGTH_METRIC_METER = 0;
		public final static int LENGTH_METRIC_KENRIKEY = 1;
		public final static int LENGTH_METRIC_BULIKEY = 2;
		public final static int SURFACE_METRIC_METER = 0;
		public final static int SURFACE_METRIC_ARE_HECTARE = 1;
		public final static int SURFACE_METRIC_HECTARE = 2;
		public final static int SURFACE_METRIC_FANEGA_VLC = 3;
		public final static int SURFACE_METRIC_FANEGA_CAST = 4;
		public final static int SURFACE_METRIC_FANEGA_COL = 5;
		public final static int SURFACE_METRIC_TSUBOTANKEY = 6;
		public final static int SURFACE_METRIC_LIMUKEY = 7;
		public final static int SURFACE_METRIC_CUERDAKEY = 8;
		
		/**
		 * Imperial codes reuse the numbers of the metric ones. A new imperial unit takes the next
		 * free value in its own list (5 for length, 3 for surface), not the next free number in
		 * the class.
		 */
		public final static int UNIT_IMPERIAL = 1;
		public final static int LENGTH_IMPERIAL_FOOT_MILE = 0;
		public final static int LENGTH_IMPERIAL_FOOT_NMILE = 1;
		public final static int LENGTH_IMPERIAL_YARD_MILE = 2;
		public final static int LENGTH_IMPERIAL_YARD_NMILE = 3;
		public final static int LENGTH_IMPERIAL_CHAIN_LINK = 4;
		public final static int SURFACE_IMPERIAL_FOOT_MILE = 0;
		public final static int SURFACE_IMPERIAL_YARD_MILE = 1;
		public final static int SURFACE_IMPERIAL_ACRE = 2;

	}
	
	/**
	 * Four map display types numbered 0 to 3 without gaps.
	 */
	public final static class MapType {
		public final static int TYPE_MAP = 0;
		public final static int TYPE_SATELLITE = 1;
		public final static int TYPE_HYBRID = 2;
		public final static int TYPE_TERRAIN = 3;
	}

    /**
     * Eleven crosshair operations numbered 0 to 10 without gaps; giving a new operation 11 leaves
     * every existing code's meaning unchanged.
     */
    public final static class CrosshairOp {
        public final static int OP_ADD = 0;
        public final static int OP_ADD_FIXED_DISTANCE = 1;
        public final static int OP_ADD_FIXED_ANGLE = 2;
        public final static int OP_INSERT = 3;
        public final static int OP_MOVE = 4;
        public final static int OP_DELETE = 5;
        public final static int OP_SHAPE_RECTANGLE = 6;
        public final static int OP_SHAPE_CIRCLE = 7;
        public final static int OP_INFO = 8;
        public final static int OP_SPLIT_POLYGON = 9;
        public final static int OP_PEN = 10;
    }

    /**
     * Three drawing modes numbered 0 to 2. They are a separate code space from CrosshairOp, so a
     * mode and an operation may hold the same number without clashing.
     */
    public final static class CrosshairMode {
        public final static int MODE_POLYGON = 0;
        public final static int MODE_ROUTE = 1;
        public final static int MODE_SPOT = 2;
    }
    
    /**
     * Builds storage locations as paths only. None of these methods creates a directory or checks
     * that one exists.
     */
    public final static class Dirs {

        /**
         * Joins the external storage root's string form, the platform separator and appName, with
         * no trailing separator; e.g. appName "Demo" gives "<root>/Demo".
         */
        public static String getAppDir(String appName) {
            return Environment.getExternalStorageDirectory() + File.separator + appName;
        }

        /**
         * Uses the external cache directory when external storage is mounted or built in, and the
         * internal cache directory otherwise, then appends uniqueName; e.g. "mbtiles" gives
         * "<cache>/mbtiles". The returned File is not created on disk.
         */
        public static File getDiskCacheDir(Context context, String uniqueName) {
            // Check if media is mounted or storage is built-in, if so, try and use external cache dir
            // otherwise use internal cache dir
            try {
                // The || short-circuits, so isExternalStorageRemovable() is asked only when the
                // state is not MEDIA_MOUNTED. Context.getExternalCacheDir() can return null when
                // external storage is unavailable. In that case getPath() throws and the catch
                // below turns it into a null result.
                final String cachePath =
                        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() ?
                                getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

                return new File(cachePath + File.separator + uniqueName);
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, so callers, getMBTilesCacheDir included, must be
            // ready for null.
            return null;
        }

        /**
         * Delegates to the platform's per-app external cache directory when Utils.hasFroyo() is
         * true. Otherwise it builds the same layout by hand under the external storage root.
         */
        @TargetApi(8)
        private static File getExternalCacheDir(Context context) {
            if (Utils.hasFroyo()) {
                return context.getExternalCacheDir();
            }

            // Before Froyo we need to construct the external cache dir ourselves
            final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
            // Yields "<root>/Android/data/<package name>/cache"; java.io.File drops the trailing
            // slash when it normalizes the path.
            return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
        }

        /**
         * Check if external storage is built-in or removable.
         *
         * @return True if external storage is removable (like an SD card), false
         *         otherwise.
         */
        @TargetApi(9)
        public static boolean isExternalStorageRemovable() {
            // Environment.isExternalStorageRemovable() exists only from API level 9, which is why
            // the call is guarded.
            if (Utils.hasGingerbread()) {
                return Environment.isExternalStorageRemovable();
            }
            // When the check can't be made, the storage counts as removable, so getDiskCacheDir
            // then depends on the mount state alone.
            return true;
        }

        /**
         * Gives the "mbtiles" subfolder of the disk cache, and passes on getDiskCacheDir's null
         * result on failure.
         */
        public static File getMBTilesCacheDir(Context ctx){
            return getDiskCacheDir(ctx, "mbtiles");
        }

		/**
		 * Gives the Snapshots folder inside the directory that getAppDir returns for the same
		 * appName.
		 */
		public static String getSnapshotDir(String appName) {
			return Environment.getExternalStorageDirectory() + File.separator + appName + File.separator + "Snapshots";
		}

        /**
         * Same layout as getSnapshotDir, with an "images" folder.
         */
        public static String getImagesDir(String appName) {
            return Environment.getExternalStorageDirectory() + File.separator + appName + File.separator + "images" ;
        }
        /**
         * Same layout as getSnapshotDir, with a "spots" folder.
         */
        public static String getSpotsDir(String appName) {
            return Environment.getExternalStorageDirectory() + File.separator + appName + File.separator + "spots" ;
        }
    }
    
    /**
     * Device size classes numbered 0 to 2.
     */
    public final static class DeviceType {
    	public final static int TYPE_PHONE = 0;
    	public final static int TYPE_TABLET_7 = 1;
    	public final static int TYPE_TABLET_10 = 2;
    }
    
    /**
     * Extensions carry no leading dot, so a file name needs one added, e.g. name + "." + EXT_KML.
     */
    public final static class FileExtensions {
    	public final static String EXT_CSV = "csv";
    	public final static String EXT_GPX = "gpx";
    	public final static String EXT_KML = "kml";
    	public final static String EXT_MMP = "mmp";
    }
    
    /**
     * File browser sources: 0 is local storage, and 1 and 2 are the two remote stores the field
     * names give.
     */
    public final static class FileBrowserType {
    	public final static int TYPE_LOCAL = 0;
    	public final static int TYPE_DROPBOX = 1;
    	public final static int TYPE_GDRIVE = 2;
    }
    
    /**
     * One key and one secret per prefix; each _APP_KEY field pairs with the _APP_SECRET field of
     * the same prefix.
     */
    public final static class DropboxKey {
    	public final static String MM_APP_KEY = "YOUR_MM_APP_KEY";
    	public final static String MM_APP_SECRET = "YOUR_MM_APP_SECRET";
    	public final static String MMLITE_APP_KEY = "YOUR_MMLITE_APP_KEY";
    	public final static String MMLITE_APP_SECRET = "YOUR_MMLITE_APP_SECRET";
    	public final static String MMPRO_APP_KEY = "YOUR_MMPRO_APP_KEY";
    	public final static String MMPRO_APP_SECRET = "YOUR_MMPRO_APP_SECRET";
    	public final static String AGROMMPRO_APP_KEY = "YOUR_AGROMMPRO_APP_KEY";
    	public final static String AGROMMPRO_APP_SECRET = "YOUR_AGROMMPRO_APP_SECRET";
        public final static String MMAO_APP_KEY = "YOUR_MMAO_APP_KEY";
        public final static String MMAO_APP_SECRET = "YOUR_MMAO_APP_SECRET";
        public final static String WIO_APP_KEY = "YOUR_WIO_APP_KEY";
        public final static String WIO_APP_SECRET = "YOUR_WIO_APP_SECRET";
    }
    
    /**
     * Activity request codes; the three values differ, so a returned result can be matched to the
     * request that started it.
     */
    public final static class ActivityCodes {
    	public final static int REQUEST_CODE_FILEBROWSER_LOAD = 201;
    	public final static int REQUEST_CODE_FILEBROWSER_SAVE = 202;
    	public final static int REQUEST_CODE_VOICE_SEARCH = 400;
    }
    
    /**
     * Holds extra keys for values passed between components. Most values start with "/" and some
     * do not, so a reader must use exactly the string the writer used.
     */
    public final static class IntentExtraKey {
    	public final static String KEY_FILEBROWSER_PATHS = "/filebrowserisload";
    	public final static String KEY_APP_ID = "/appId";
    	public final static String KEY_FILEBROWSER_TYPE = "/filebrowsertype";
    	public final static String KEY_FILEBROWSER_ISLOAD = "/filebrowserisload";
    	public final static String KEY_POLYGON_ID = "/polygonId";
    	public final static String KEY_PMS_RESPONSE_CODE = "/pmsResponseCode";
    	public final static String KEY_MESSAGE = "message";
    	public final static String KEY_TITLE = "title";
    	public final static String KEY_DIALOG_NEGATIVE_TEXT = "dialogNegativeText";
    	public final static String KEY_DIALOG_POSITIVE_TEXT = "dialogPositiveText";
    	public final static String KEY_SOUND_TYPE = "/soundType";

        public final static String KEY_TYPE = "/type";
        public final static String POLYGON_INFO_INDEX = "/polygonInfoIndex";
    	public final static String KEY_OPEN_MENU = "/openMenu";
        public final static String KEY_CROSSHAIR_MODE = "/crosshairMode";
    }
    
    
}
