// Stand-in for Google Play services maps: TileOverlay. Asks its provider for tiles on a small pool of worker
// threads, as the real map does, and keeps the decoded tiles (the last 128 used) for the map to draw.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;
    private static final ExecutorService workers = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tile-overlay");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Decoded tiles by "zoom/x/y"; null while the provider is asked, or for NO_TILE. */
    private final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 128;
        }
    };

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public void remove() {
        tiles.clear();
        map.removeObject(this);
    }

    /**
     * The decoded tile, or null while it is asked for on a worker thread or when there is none (not part of the
     * real API). A null from the provider means "not now": the tile is asked for again at a later draw.
     */
    public Bitmap tile(final int x, final int y, final int zoom) {
        final String key = zoom + "/" + x + "/" + y;
        if (tiles.containsKey(key)) return tiles.get(key);
        tiles.put(key, null);
        workers.execute(new Runnable() {
            public void run() {
                final Tile tile = tileProvider.getTile(x, y, zoom);
                final Bitmap image = tile != null && tile.data != null
                        ? BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length) : null;
                handler.post(new Runnable() {
                    public void run() {
                        if (!tiles.containsKey(key)) return;
                        if (tile == null) tiles.remove(key);
                        else tiles.put(key, image);
                        if (image != null) map.objectChanged();
                    }
                });
            }
        });
        return null;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
