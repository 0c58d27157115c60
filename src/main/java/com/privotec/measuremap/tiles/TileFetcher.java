/*
 * Fetches map tiles by URL through a TileCache. getTile tries memory, then disk, then an HTTP GET
 * when downloading is allowed, and optionally writes the result back, while downloadAndCache
 * prefetches straight to disk. Both constructors build the "tiles" cache and queue disk-cache
 * initialisation on an AsyncTask; clear, flush and close are queued the same way through
 * CacheAsyncTask. Closing sets the cache to null, after which cache lookups return nothing and
 * writes are skipped, though getTile can still download.
 */
package com.privotec.measuremap.tiles;

import android.app.Application;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.privotec.measuremap.imageutils.BaseCache;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.model.Tile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a tile up in the memory cache, then the disk cache, then the network, and writes any hit
 * back to the cache when caching is asked for.
 */
public class TileFetcher {
	private static final String		TAG				= "TileFetcher";
	/**
	 * Each network read copies at most 4096 bytes.
	 */
	private static final int		BUFFER_SIZE		= 1024 * 4;

	/**
	 * These codes are passed as the AsyncTask parameter and dispatched in doInBackground.
	 */
	private static final int MESSAGE_CLEAR = 0;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_CLOSE = 3;


	// Memory
	private TileCache				mTileCache;
	private App app;
    /**
     * Set only by the activity constructor. With the Application constructor it stays null, and
     * TileCache.getInstance receives a null FragmentManager.
     */
    private AppCompatActivity activity;

    public TileFetcher(AppCompatActivity a) {
        super();
        // The application must be an App, otherwise this cast throws ClassCastException.
        this.app = (App) a.getApplication();
        this.activity = a;
        init();
    }


    public TileFetcher(Application app) {
		super();
		this.app = (App) app;
        init();
		
	}

    private void init() {
        BaseCache.CacheParams cacheParams = new BaseCache.CacheParams(app, "tiles");
        cacheParams.diskCacheEnabled = true;
        cacheParams.memoryCacheEnabled = true;
		cacheParams.memCacheSize = 30 * 1024;
        cacheParams.setDiskCacheSizeToMax();
        cacheParams.setMemCacheSizePercent(0.3f);

        // The activity's support fragment manager, when there is one, goes to
        // TileCache.getInstance along with the cache parameters.
        FragmentManager fm = activity != null ? activity.getSupportFragmentManager() : null;

        mTileCache = TileCache.getInstance(fm, cacheParams);

        // Disk setup runs off the main thread. AsyncTask.execute uses a serial executor by
        // default, so clear, flush and close tasks queued later run after it.
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    public Tile getTileFromMemCache(String url) {
        Tile t = null;
        if (mTileCache != null) {
            t = mTileCache.getValueFromMemCache(url);
        }
        return t;
    }

	public Tile getTile(String url, boolean isDownload) {
        // The app-wide mIsCacheTile setting decides whether hits are written back.
        return getTile(url, isDownload, app.mIsCacheTile);
	}

    /**
     * Any exception from a cache lookup or a download is printed and swallowed. The method then
     * returns whatever was found before the failure, possibly null.
     */
    public Tile getTile(String url, boolean isDownload, boolean cacheIt) {
        Tile b = null;

        try {
            Logger.i(TAG, "getTile - " + url);

            if (mTileCache != null) {
                b = mTileCache.getValueFromMemCache(url);
            }
            if (b == null) {
                Logger.i(TAG, "getTile 1- " + url);
                if (mTileCache != null) {
                    b = mTileCache.getValueFromDiskCache(url);
                }
                if (b == null && isDownload) {
                    Logger.i(TAG, "getTile 2- " + url);
                    b = downloadTile(url);
                } else {
                    Logger.i(TAG, "Tile found in Disk Cache");
                }
            } else {
                Logger.i(TAG, "Tile found in Mem Cache");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // When caching is asked for, every hit, even one from the memory cache, is written back
        // through addToCache.
        if (cacheIt && b != null && b.data != null) {
            addTileToCache(url, b);
        }

        return b;
    }

	public void addTileToCache(String url, Tile b) {
        if (mTileCache != null) {
            mTileCache.addToCache(url, b);
        }

	}

	/**
	 * Returns the downloaded byte count, for example 15000 for a 15000-byte tile. It returns 0
	 * when the URL is already cached, the cache is closed, or the download fails. The tile goes
	 * only to the disk cache, not memory.
	 */
	public int downloadAndCache(String url) {
        if (mTileCache != null) {
            if (mTileCache.hasValue(url)) {
                return 0;
            }
            Tile t = downloadTile(url);
            if (t != null) {
                mTileCache.addToDiskCache(url, t);
                return t.data.length;
            }

        }
        return 0;
	}
	
    /**
     * The URL is first rewritten by Utils.serverUrl. Only HTTP 200 yields a tile; any other status
     * or any exception returns null.
     */
    private static Tile downloadTile(String url) {
    	Tile tile = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(Utils.serverUrl(url))).openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            
            try {
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    out = new ByteArrayOutputStream();
                    BufferedOutputStream b_out = new BufferedOutputStream(out);
                    byte[] buf = new byte[BUFFER_SIZE];
                    int bytesRead = 0;
    
                    while ((bytesRead = in.read(buf)) != -1) {
                    	b_out.write(buf, 0, bytesRead);
                    }
                    // Closing the buffered stream flushes its remaining bytes into out; without
                    // it, toByteArray could miss the tail of the image.
                    b_out.close();
                    out.close();
    
                    byte[] data = out.toByteArray();
                    // The tile size comes from AwesomeMixedTileProvider's constants, not from the
                    // downloaded image.
                    tile = new Tile(AwesomeMixedTileProvider.TILE_WIDTH, AwesomeMixedTileProvider.TILE_HEIGHT, data);
                    Logger.i(TAG, "downloadTile - 200 yeahhhh");
                                      
                }
            }
            catch(Throwable t) {
                // Rethrowing lets finally disconnect and close the streams before the outer catch
                // logs the error.
                throw t;
            } finally
            {
                urlConnection.disconnect();
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }

        } catch (Exception e) {
           e.printStackTrace();
        }
        
        // Check null data
        if(tile != null && tile.data == null)
        {
        	Logger.w(TAG, "downloadTile - data is null");
        	tile = null;
        }
        
        return tile;
    }

    /**
     * Returns the total number of bytes copied. Neither stream is flushed or closed.
     */
    public static long copy(BufferedInputStream from, BufferedOutputStream to) throws IOException {
    	byte[] buf = new byte[BUFFER_SIZE];
    	long total = 0;
    	while (true) {
    		int r = from.read(buf);
    		if (r == -1) {
    			break;
    		}
    		to.write(buf, 0, r);
    		total += r;
    	}
    	return total;
    }

    protected class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Only the first parameter is read, and codes other than the four listed do nothing.
            switch (params[0]) {
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
            }
            return null;
        }

    }

    protected void initDiskCacheInternal() {
        if (mTileCache != null) {
            mTileCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mTileCache != null) {
            mTileCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mTileCache != null) {
            mTileCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mTileCache != null) {
            mTileCache.close();
            // Once null, every later cache call in this class is skipped.
            mTileCache = null;
        }
    }

    /**
     * Returns at once; the clear happens later on the AsyncTask thread, after any tasks queued
     * before it.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }


}
