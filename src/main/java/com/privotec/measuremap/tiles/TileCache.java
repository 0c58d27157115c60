package com.privotec.measuremap.tiles;

import android.support.v4.app.FragmentManager;

import com.privotec.measuremap.imageutils.BaseCache;
import com.google.android.gms.maps.model.Tile;

/**
 * The tile cache shared by every TileFetcher: tiles keyed by URL, stored as their image bytes.
 */
public class TileCache extends BaseCache<Tile> {
    private static TileCache instance;

    private TileCache(CacheParams params) {
        super(params);
    }

    /**
     * One cache for the process, so it outlives activities; fragmentManager may be null.
     */
    public static synchronized TileCache getInstance(FragmentManager fragmentManager, CacheParams params) {
        if (instance == null) {
            instance = new TileCache(params);
        }
        return instance;
    }

    @Override
    protected int sizeOfValue(Tile tile) {
        return tile.data != null ? tile.data.length : 0;
    }

    @Override
    protected byte[] toBytes(Tile tile) {
        return tile.data;
    }

    @Override
    protected Tile fromBytes(byte[] data) {
        return new Tile(AwesomeMixedTileProvider.TILE_WIDTH, AwesomeMixedTileProvider.TILE_HEIGHT, data);
    }
}
