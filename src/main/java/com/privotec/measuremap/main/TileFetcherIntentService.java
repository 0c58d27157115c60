package com.privotec.measuremap.main;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.tiles.TileFetcher;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;

/**
 * Downloads the tiles of an area into the tile cache for offline use. The area is given by the
 * south-west tile (x, y) at the zoom where it spans at most one tile: the 2x2 tiles from there to
 * the north-east, and every tile below them down to maxZoom. Progress goes to the "receiver"
 * extra with result code 601: first without "downloaded", then after each tile with
 * "downloaded", "tilesToDownload" and "bytesDownloaded".
 */
public class TileFetcherIntentService extends IntentService {

    private static final String TAG = "TileFetcherService";
    public static final int RESULT_PROGRESS = 601;

    public TileFetcherIntentService() {
        super("TileFetcherIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int mapType = intent.getIntExtra("mapType", Constants.MapType.TYPE_MAP);
        int mapProvider = intent.getIntExtra("mapProvider", 0);
        int x = intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);
        int zoom = intent.getIntExtra("zoom", 0);
        int maxZoom = Math.max(zoom, intent.getIntExtra("maxZoom", zoom));
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        // The area starts at the south-west tile and reaches one tile east (x + 1) and one north
        // (y - 1), clipped to the tiles that exist at that zoom.
        int minX = x, maxX = Math.min(x + 1, (1 << zoom) - 1);
        int minY = Math.max(y - 1, 0), maxY = y;

        int tilesToDownload = 0;
        for (int z = zoom; z <= maxZoom; z++) {
            int scale = 1 << (z - zoom);
            tilesToDownload += (maxX - minX + 1) * scale * (maxY - minY + 1) * scale;
        }
        Logger.i(TAG, "fetching " + tilesToDownload + " tiles from " + x + ":" + y + ":" + zoom + " to zoom " + maxZoom);

        send(receiver, new Bundle());

        TileFetcher fetcher = new TileFetcher(getApplication());
        int downloaded = 0;
        long bytesDownloaded = 0;
        for (int z = zoom; z <= maxZoom; z++) {
            int scale = 1 << (z - zoom);
            for (int tx = minX * scale; tx < (maxX + 1) * scale; tx++) {
                for (int ty = minY * scale; ty < (maxY + 1) * scale; ty++) {
                    bytesDownloaded += fetcher.downloadAndCache(AwesomeMixedTileProvider.getUrl(mapType, mapProvider, tx, ty, z));
                    downloaded++;

                    Bundle data = new Bundle();
                    data.putInt("downloaded", downloaded);
                    data.putInt("tilesToDownload", tilesToDownload);
                    data.putInt("bytesDownloaded", (int) bytesDownloaded);
                    send(receiver, data);
                }
            }
        }
        fetcher.flushCache();
    }

    private static void send(ResultReceiver receiver, Bundle data) {
        if (receiver != null) {
            receiver.send(RESULT_PROGRESS, data);
        }
    }
}
