/*
 * Supplies the map's base layer as custom tiles: for each tile the map asks for, loadTile builds a
 * URL from the app's current map type and the chosen provider number, and fetches it through a
 * TileFetcher that owns the cache. The provider lives in mProvider and is also written to private
 * preferences. Each change goes through reload, which swaps the single tile overlay and turns the
 * map's built-in base tiles off underneath it. The map is read from the App each time, so a
 * provider built before the map exists gets its overlay on the next onResume. The hosting screen
 * calls onResume, onPause and onDestroy so the cache is flushed and closed.
 */
package com.privotec.measuremap.tiles;

import android.support.v7.app.AppCompatActivity;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

/**
 * Base map tiles from the chosen provider (0 Google, 1 Bing, 2 MapBox, 3 Yahoo/HERE, 4 Apple,
 * 5 OpenStreetMap, 6 OpenCycleMap, 7 MapQuest, 8 ArcGIS, 9 Yandex, 10 World Street Map, 11 USGS)
 * in the app's map type (0 map, 1 satellite, 2 hybrid, 3 terrain), through the tile cache, as a
 * tile overlay on the map in place of Google's own base map.
 */
public class AwesomeMixedTileProvider extends BaseTileProvider {
    /**
     * Size in pixels of every tile handed to the map; the offline and cache classes also use it
     * when they wrap raw image bytes.
     */
    public static final int TILE_WIDTH = 256;
    public static final int TILE_HEIGHT = 256;

    private final App app;
    private final TileFetcher mFetcher;
    private int mProvider;
    /**
     * The overlay now on the map, or null while none is shown; reload, onResume and onDestroy all
     * test it.
     */
    private TileOverlay mOverlay;

    public AwesomeMixedTileProvider(AppCompatActivity activity, int provider) {
        super((App) activity.getApplication());
        app = (App) activity.getApplication();
        mFetcher = new TileFetcher(activity);
        // This runs last because it uses app and mFetcher; it also stores the provider and calls
        // reload, which adds the overlay only if the map already exists.
        setMapProvider(provider);
    }

    /**
     * Builds the tile address from x, y and zoom tile numbers counted from the north-west corner;
     * provider 0 and any number not listed fall to the default branch.
     */
    public static String getUrl(int mapType, int provider, int x, int y, int zoom) {
        // Providers that offer only a street style and an imagery style use this flag, so hybrid
        // gets the same imagery as satellite there and terrain gets the street style.
        boolean satellite = mapType == Constants.MapType.TYPE_SATELLITE || mapType == Constants.MapType.TYPE_HYBRID;
        switch (provider) {
            case 1:
                // The first letter picks the style (a, h or r, with terrain falling to r),
                // followed by the quad key; satellite and hybrid come as JPEG, the others as PNG.
                return "http://ecn.t0.tiles.virtualearth.net/tiles/" + (mapType == Constants.MapType.TYPE_SATELLITE ? "a" : mapType == Constants.MapType.TYPE_HYBRID ? "h" : "r")
                        + quadKey(x, y, zoom) + (satellite ? ".jpeg" : ".png") + "?g=1";
            case 2:
                return "https://api.mapbox.com/styles/v1/mapbox/" + (mapType == Constants.MapType.TYPE_SATELLITE ? "satellite-v9" : mapType == Constants.MapType.TYPE_HYBRID
                        ? "satellite-streets-v11" : mapType == Constants.MapType.TYPE_TERRAIN ? "outdoors-v11" : "streets-v11")
                        + "/tiles/256/" + zoom + "/" + x + "/" + y + "?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
            case 3:
                return "https://1.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/" + (mapType == Constants.MapType.TYPE_SATELLITE
                        ? "satellite.day" : mapType == Constants.MapType.TYPE_HYBRID ? "hybrid.day" : mapType == Constants.MapType.TYPE_TERRAIN ? "terrain.day" : "normal.day")
                        + "/" + zoom + "/" + x + "/" + y + "/256/png8?apiKey=YOUR_HERE_API_KEY";
            case 4:
                return "https://gsp2.apple.com/tile?api=1&style=slideshow&layers=default&lang=en_US&z=" + zoom
                        + "&x=" + x + "&y=" + y + "&v=9";
            case 5:
                return "https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png";
            case 6:
                return "https://tile.thunderforest.com/cycle/" + zoom + "/" + x + "/" + y
                        + ".png?apikey=YOUR_THUNDERFOREST_API_KEY";
            case 7:
                return "http://otile1.mqcdn.com/tiles/1.0.0/" + (satellite ? "sat" : "map") + "/" + zoom + "/" + x
                        + "/" + y + (satellite ? ".jpg" : ".png");
            case 8:
                return arcGis("https://server.arcgisonline.com/ArcGIS/rest/services/", satellite ? "World_Imagery"
                        : "World_Topo_Map", x, y, zoom);
            case 9:
                return (satellite ? "https://core-sat.maps.yandex.net/tiles?l=sat" :
                        "https://core-renderer-tiles.maps.yandex.net/tiles?l=map") + "&x=" + x + "&y=" + y + "&z=" + zoom;
            case 10:
                return arcGis("https://server.arcgisonline.com/ArcGIS/rest/services/", "World_Street_Map", x, y, zoom);
            case 11:
                return arcGis("https://basemap.nationalmap.gov/arcgis/rest/services/", satellite ? "USGSImageryOnly"
                        : "USGSTopo", x, y, zoom);
            // The lyrs letter is s, y, p or m for satellite, hybrid, terrain and map.
            default:
                return "http://mt0.google.com/vt/lyrs=" + (mapType == Constants.MapType.TYPE_SATELLITE ? "s" : mapType == Constants.MapType.TYPE_HYBRID ? "y" : mapType == Constants.MapType.TYPE_TERRAIN
                        ? "p" : "m") + "&x=" + x + "&y=" + y + "&z=" + zoom;
        }
    }

    /**
     * These tile services take zoom, then row, then column, the reverse of the x/y order used in
     * the other URLs.
     */
    private static String arcGis(String base, String service, int x, int y, int zoom) {
        return base + service + "/MapServer/tile/" + zoom + "/" + y + "/" + x;
    }

    /**
     * Interleaves the bits of x and y into one base-4 digit per level, from the highest level down
     * (an x bit adds 1, a y bit adds 2). Example: x 3, y 5, zoom 3 gives digits 2, 1, 3, so "213";
     * zoom 0 gives an empty key.
     */
    private static String quadKey(int x, int y, int zoom) {
        StringBuilder key = new StringBuilder();
        for (int i = zoom; i > 0; i--) {
            int mask = 1 << (i - 1);
            key.append((char) ('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
        }
        return key.toString();
    }

    @Override
    public Tile loadTile(int x, int y, int zoom) {
        String url = getUrl(app.mMapType, mProvider, x, y, zoom);
        // The scale parameter is added only for provider 0, whose URL already has a query string,
        // so it is joined with &.
        if (app.mHDTiles && mProvider == 0) {
            url += "&scale=2";
        }
        return mFetcher.getTile(url, true);
    }

    public int getMapProvider() {
        return mProvider;
    }

    /**
     * Switches provider (remembered in "current-tile-provider") and shows its tiles.
     */
    public void setMapProvider(int provider) {
        mProvider = provider;
        // apply writes the preference in the background, so the value may not be on disk yet when
        // this returns.
        app.privatePrefs.edit().putInt("current-tile-provider", provider).apply();
        reload();
    }

    /**
     * Deepest zoom with tiles for the current provider: 21 for provider 0, 19 for 1, 5 and 9, and
     * 18 for all others.
     */
    public int getMaxZoom() {
        switch (mProvider) {
            case 0:
                return 21;
            case 1:
            case 5:
            case 9:
                return 19;
            default:
                return 18;
        }
    }

    /**
     * Puts a fresh overlay on the map, so every tile is asked for again.
     */
    public void reload() {
        // The old overlay is removed first so two overlays never stack and request the same tiles
        // twice.
        if (mOverlay != null) {
            mOverlay.remove();
            mOverlay = null;
        }
        if (app.mMap != null) {
            // MAP_TYPE_NONE stops the built-in base tiles drawing under the overlay; when the map
            // is null nothing is added and mOverlay stays null for onResume to retry.
            app.mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mOverlay = app.mMap.addTileOverlay(new TileOverlayOptions().tileProvider(this));
        }
    }

    /**
     * Also empties the memory and disk tile cache.
     */
    @Override
    public void clearTileCache() {
        super.clearTileCache();
        mFetcher.clearCache();
    }

    public void onResume() {
        if (mOverlay == null) {
            reload();
        }
    }

    public void onPause() {
        mFetcher.flushCache();
    }

    public void onDestroy() {
        if (mOverlay != null) {
            mOverlay.remove();
            mOverlay = null;
        }
        mFetcher.closeCache();
    }
}
