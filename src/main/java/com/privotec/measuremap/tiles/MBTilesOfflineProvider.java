/*
 * Serves map tiles straight from a read-only SQLite database. The constructor opens the file,
 * reads its bounds, then posts the overlay creation to the main thread. getTile and removeUi share
 * the instance lock and the removed flag, so once removeUi has run no query touches the closed
 * database. The same flag stops a still-pending add from putting an overlay on the map after
 * removal.
 */
package com.privotec.measuremap.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.privotec.measuremap.custom.BoundingBox;
import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

/**
 * An offline map layer from an MBTiles file (SQLite: metadata(name, value) and
 * tiles(zoom_level, tile_column, tile_row, tile_data) with TMS rows), shown as a tile overlay
 * above the base map. Opening a file that is not MBTiles throws.
 */
public class MBTilesOfflineProvider implements TileProvider {
    /**
     * Overlay changes are posted here because map objects must be touched on the main thread,
     * while this class may be built or removed elsewhere.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final App app;
    private final String path;
    private final SQLiteDatabase db;
    private final BoundingBox bounds;
    private TileOverlay overlay;
    private boolean removed;

    public MBTilesOfflineProvider(App app, String path) {
        this.app = app;
        this.path = path;
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        bounds = readBounds();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!removed && MBTilesOfflineProvider.this.app.mMap != null) {
                    // zIndex 1 keeps this layer above the base tile overlay, which uses the
                    // default 0.
                    overlay = MBTilesOfflineProvider.this.app.mMap.addTileOverlay(
                            new TileOverlayOptions().tileProvider(MBTilesOfflineProvider.this).zIndex(1));
                }
            }
        });
    }

    /**
     * From the "bounds" metadata (left,bottom,right,top); the whole mercator world without it.
     */
    private BoundingBox readBounds() {
        Cursor c = db.rawQuery("SELECT value FROM metadata WHERE name = ?", new String[]{"bounds"});
        try {
            if (c.moveToFirst()) {
                String[] b = c.getString(0).split(",");
                // The value is left,bottom,right,top and is passed as top, right, bottom, left. A
                // value with fewer than four parts, a non-number or a null value throws and falls
                // back to the whole world.
                return new BoundingBox(Double.parseDouble(b[3].trim()), Double.parseDouble(b[2].trim()),
                        Double.parseDouble(b[1].trim()), Double.parseDouble(b[0].trim()));
            }
        } catch (RuntimeException ignore) {
            // malformed bounds: whole world
        } finally {
            c.close();
        }
        // 85.0511 degrees is the latitude limit of web mercator tiles.
        return new BoundingBox(85.0511, 180, -85.0511, -180);
    }

    public String getPath() {
        return path;
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    public boolean contains(LatLng point) {
        // Inclusive on every edge, so a point on the boundary counts as inside.
        return point.latitude <= bounds.getLatNorth() && point.latitude >= bounds.getLatSouth()
                && point.longitude <= bounds.getLonEast() && point.longitude >= bounds.getLonWest();
    }

    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        if (removed) {
            return NO_TILE;
        }
        // MBTiles numbers rows from the south and the map numbers them from the north, so the row
        // is flipped: at zoom 2, y 0 becomes row 3.
        Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{"" + zoom, "" + x, "" + ((1 << zoom) - 1 - y)});
        try {
            // No matching row gives NO_TILE, so the map draws nothing for that tile.
            return c.moveToFirst() ? new Tile(AwesomeMixedTileProvider.TILE_WIDTH, AwesomeMixedTileProvider.TILE_HEIGHT,
                    c.getBlob(0)) : NO_TILE;
        } finally {
            c.close();
        }
    }

    /**
     * Takes the layer off the map and closes the file.
     */
    public synchronized void removeUi() {
        // The flag is set under the lock before closing, so a getTile waiting on the lock sees it
        // and returns NO_TILE instead of querying the closed database.
        removed = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) {
                    overlay.remove();
                    overlay = null;
                }
            }
        });
        db.close();
    }
}
