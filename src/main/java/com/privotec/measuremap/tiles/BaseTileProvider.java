/*
 * Wraps a map tile source: getTile delegates to the subclass's loadTile and passes every non-null
 * tile to a handler bound to the main looper. After a delay, that handler draws the tile image as
 * a GroundOverlay, either reusing an overlay whose bounds are off-screen or adding a new one.
 * Overlay entries live in the handler's list, which handleMessage changes on the main thread and
 * clear() empties directly. onZoomFinished schedules pruning of entries from other zooms,
 * clearTileCache removes every overlay, and onMapCleared only empties the list.
 */
package com.privotec.measuremap.tiles;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A base tile provider that also shows every loaded tile as a ground overlay backdrop.
 * Subclasses only implement {@link #loadTile(int, int, int)}.
 */
public abstract class BaseTileProvider implements TileProvider {

    /**
     * Assigned once in the constructor and never reassigned in this class.
     */
    private BackdropHandler mBackdropHandler;

    public BaseTileProvider(App app) {
        // The handler constructor reads app.mMap's camera position, so the map must be non-null
        // when a provider is built.
        mBackdropHandler = new BackdropHandler(app.mMap);
    }


    @Override
    public final Tile getTile(int x, int y, int zoom) {
        // The same Tile object is returned to the map and given to loadOverlay, which only decodes
        // its bytes.
        Tile t = loadTile(x, y, zoom);
        if (t!=null && mBackdropHandler!=null) {
            mBackdropHandler.loadOverlay(t, x, y, zoom);
        }
        return t;
    }

    public abstract Tile loadTile(int x, int y, int zoom);


    /**
     * Unlike clearTileCache, this drops the entries without calling remove on their
     * GroundOverlays, and it runs on the caller's thread.
     */
    public void onMapCleared() {
        mBackdropHandler.clear();
    }


    /**
     * Captures the current camera zoom and queues message 3.
     */
    public void onZoomFinished() {
        if (mBackdropHandler!=null) {
            mBackdropHandler.create();
        }
    }

    public void clearTileCache() {
        if (mBackdropHandler!=null) {
            mBackdropHandler.clearCache();
        }
    }


    /**
     * Runs on the main looper so that all GoogleMap calls happen on the main thread. Message
     * codes: 0 shows or reuses an overlay, 1 removes all, 2 removes one GroundOverlay, 3 drops
     * entries not at the camera's zoom.
     */
    static class BackdropHandler extends Handler {

        private static final String TAG = "BackdropHandler";

        final GoogleMap map;
        /**
         * Zoom truncated to an int, the same way every zoom comparison in this handler truncates.
         */
        private int mZoom;
        /**
         * Entries that currently own or once owned an overlay. Case 0 appends to it, and cases 1
         * and 3 remove from it.
         */
        private ArrayList<OverlayData> mCache = new ArrayList<>();

        /**
         * One tile's x, y, zoom, precomputed bounds and image options, plus its GroundOverlay once
         * added. isRemoved marks an entry whose overlay left the map, and such an entry is never
         * reused.
         */
        static class OverlayData {
            int x,y;
            int zoom;
            GroundOverlay overlay;
            GroundOverlayOptions options;
            LatLngBounds bounds;
            boolean isRemoved = false;

            OverlayData(int x, int y, int zoom, GroundOverlayOptions options) {
                this.x = x;
                this.y = y;
                this.zoom = zoom;
                this.options = options;
                this.bounds = SphericalUtil.boundsOfTile(x, y, zoom);
            }


            /**
             * Copies the new tile's position and options but keeps this entry's own overlay, then
             * moves that overlay and swaps its image. For a removed or not-yet-added overlay, only
             * the fields change.
             */
            public void set(OverlayData newData) {
                this.x = newData.x;
                this.y = newData.y;
                this.zoom = newData.zoom;
                this.options = newData.options;
                this.bounds = SphericalUtil.boundsOfTile(x, y, zoom);

                if (overlay!=null && !isRemoved) {
                    overlay.setPositionFromBounds(bounds);
                    overlay.setImage(options.getImage());
                }
            }

            /**
             * The flag is set before removal, so findReusableOverlay skips this entry even when it
             * had no overlay.
             */
            public void remove() {
                isRemoved = true;
                if (overlay!=null) {
                    overlay.remove();
                    overlay = null;
                }
            }


        }

        public BackdropHandler(GoogleMap map) {
            super(Looper.getMainLooper());
            this.map = map;
            // The cast truncates, so a camera zoom of 14.7 gives 14.
            mZoom = (int) map.getCameraPosition().zoom;
        }

        public void clearCache() {
            sendEmptyMessage(1);
        }

        /**
         * t.data must be non-null, since data.length is read before any check. A null there throws
         * out of getTile.
         */
        public void loadOverlay(Tile t, int x, int y, int zoom) {
            byte[] data = t.data;
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inMutable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, bo);
            LatLngBounds bounds = SphericalUtil.boundsOfTile(x, y, zoom);

            // build options for overlay
            GroundOverlayOptions options = new GroundOverlayOptions()
                    .visible(true)
                    .zIndex(0)
                    .clickable(false)
                    .positionFromBounds(bounds)
                    .image(BitmapDescriptorFactory.fromBitmap(bmp));


            // send overlay with the message handler
            sendMessageDelayed(obtainMessage(0, new OverlayData(x, y, zoom, options)), 800);
            // The delayed message lets the camera settle; case 0 drops the tile if the zoom
            // changed in the meantime. mZoom follows the last loaded tile; case 3 reads the
            // camera's zoom itself.
            mZoom = zoom;
        }

        /**
         * Finds the parent tile one zoom level up by halving each index, subtracting 1 first for
         * odd ones. For example, x=7, y=4 at zoom 10 gives x=3, y=2 at zoom 9.
         */
        private void removeParentOverlay(int x, int y, int zoom) {
            boolean isXEven = x%2==0;
            boolean isYEven =  y%2==0;

            if (isXEven) {
                x /= 2;
            }
            else {
                x--;
                x /= 2;
            }

            if (isYEven) {
                y /=2;
            }
            else {
                y--;
                y /= 2;
            }


            // The parent is matched by bounds, and its overlay (if any) is removed from the map
            // before the entry leaves the list.
            OverlayData data = findCorrespondingOverlay(x, y, zoom-1);
            if (data!=null) {
                if (data.overlay!=null)
                    data.overlay.remove();
                mCache.remove(data);
            }
        }

        public void create() {
            mZoom = (int) map.getCameraPosition().zoom;
            // Pruning waits 1.5 s so that tiles for the new zoom can arrive first, then keeps the
            // entries at the camera's zoom of that moment.
            sendEmptyMessageDelayed(3, 1500);
        }

        /**
         * Runs on the caller's thread, not through a message, and leaves overlays on the map.
         */
        public void clear() {
            mCache.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    OverlayData data = (OverlayData) msg.obj;
                    // Grab a fresh camera position, in case it's changed
                    if (((int)map.getCameraPosition().zoom) == data.zoom) {
                        // Reuse moves an existing off-screen overlay to this tile. The incoming
                        // entry is then discarded, so the list grows only when no reusable entry
                        // exists.
                        OverlayData foundOverlay = findReusableOverlay();
                        if (foundOverlay!=null && !foundOverlay.isRemoved) {
                            foundOverlay.set(data);
                            // Found an overlay. The overlay needs to be updated.
                        } else {
                            // Need to create an overlay.
                            data.overlay = map.addGroundOverlay(data.options);
                            // Only freshly created overlays are recorded, so every live overlay on
                            // the map has an entry here.
                            mCache.add(data);
                        }
                    }
                    break;


                case 1:
                    // Each entry's overlay is removed before the list is emptied, so no overlay is
                    // left on the map without an entry.
                    for (OverlayData d : mCache) {
                        d.remove();
                    }
                    mCache.clear();
                    break;

                case 2:
                    GroundOverlay groundOverlay = (GroundOverlay) msg.obj;
                    groundOverlay.remove();
                    break;

                case 3:
                    // Removal goes through the iterator so that deleting while looping does not
                    // throw ConcurrentModificationException. The camera zoom is re-read for each
                    // entry.
                    Iterator<OverlayData> itr = mCache.iterator();
                    while (itr.hasNext()) {
                        OverlayData d = itr.next();
                        if (d.zoom != (int) map.getCameraPosition().zoom) {
                            d.remove();
                            itr.remove();
                        }
                    }

            }

        }

        private OverlayData findCorrespondingOverlay(OverlayData data) {
            return findCorrespondingOverlay(data.x, data.y, data.zoom);
        }


        /**
         * Matches by exact equality of both corners. Bounds built by boundsOfTile from the same x,
         * y and zoom compare equal, and any other tile does not match.
         */
        private OverlayData findCorrespondingOverlay(int x, int y, int zoom) {
            LatLngBounds bounds = SphericalUtil.boundsOfTile(x, y, zoom);
            for (OverlayData data : mCache) {
                LatLngBounds b = data.bounds;
                if (b.northeast.equals(bounds.northeast) && b.southwest.equals(bounds.southwest)) {
                    return data;
                }
            }

            return null;
        }



        /**
         * Returns the first live entry whose box and the visible box share none of six probe
         * points: each box's two corners and centre tested against the other box. Such an entry
         * counts as off-screen and free for reuse.
         */
        private OverlayData findReusableOverlay() {
            // Reading the projection requires the main thread, which the handler's looper
            // provides.
            LatLngBounds b1 = map.getProjection().getVisibleRegion().latLngBounds;
            for (OverlayData data : mCache) {
                if (data.isRemoved)
                    continue;
                LatLngBounds b2 = data.bounds;
                if (!b1.contains(b2.northeast) &&
                        !b1.contains(b2.southwest) &&
                        !b1.contains(b2.getCenter()) &&

                        !b2.contains(b1.northeast) &&
                        !b2.contains(b1.southwest) &&
                        !b2.contains(b1.getCenter())
                        ) {
                    return data;
                }
            }

            return null;
        }

        /**
         * ObjectAnimator sets the overlay's transparency by property name from 0 (opaque) to 1
         * (invisible) over 800 ms, so this fades the overlay out.
         */
        static private void showOverlay(final GroundOverlay overlay) {
            ObjectAnimator oa = ObjectAnimator.ofFloat(overlay, "transparency", 0f, 1f);
            oa.setDuration(800);
            oa.start();
        }
    }
}
