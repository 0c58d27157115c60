// Replacement for the maps utility library's DefaultClusterRenderer (modified copy used by the code): draws each
// group as one cluster marker or as the items' own markers, through hooks that subclasses override.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private final Map<T, Marker> mItemMarkers = new IdentityHashMap<>();
    private final Map<Marker, T> mMarkerItems = new HashMap<>();
    private final List<Marker> mClusterMarkers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Options of the marker drawn for an item shown on its own. */
    protected MarkerOptions onCreateMarkerOptions(T item) {
        return new MarkerOptions().position(item.getPosition());
    }

    /** Lets a subclass set the icon and the rest of a cluster marker's options before it is added. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** Redraws the groups; an item still shown on its own keeps its marker (main thread). */
    public void render(List<Cluster<T>> clusters) {
        for (Marker marker : mClusterMarkers) {
            marker.remove();
        }
        mClusterMarkers.clear();
        Map<T, Boolean> shown = new IdentityHashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mClusterMarkers.add(mMap.addMarker(options));
                continue;
            }
            for (T item : cluster.getItems()) {
                shown.put(item, Boolean.TRUE);
                if (!mItemMarkers.containsKey(item)) {
                    Marker marker = mMap.addMarker(onCreateMarkerOptions(item));
                    mItemMarkers.put(item, marker);
                    mMarkerItems.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
        for (Iterator<Map.Entry<T, Marker>> it = mItemMarkers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<T, Marker> entry = it.next();
            T item = entry.getKey();
            Marker marker = entry.getValue();
            if (!shown.containsKey(item)) {
                it.remove();
                dropMarker(item, marker);
            }
        }
    }

    /** Removes every marker this renderer drew (main thread). */
    public void clear() {
        for (Map.Entry<T, Marker> entry : mItemMarkers.entrySet()) {
            dropMarker(entry.getKey(), entry.getValue());
        }
        mItemMarkers.clear();
        for (Marker marker : mClusterMarkers) {
            marker.remove();
        }
        mClusterMarkers.clear();
    }

    public T getItem(Marker marker) {
        return mMarkerItems.get(marker);
    }

    private void dropMarker(T item, Marker marker) {
        mMarkerItems.remove(marker);
        marker.remove();
        item.onMarkerDestroyed();
    }
}
