// Replacement for the maps utility library's ClusterManager (modified copy used by the code): keeps the items, groups
// those lying within 100 px of each other at the camera's whole zoom level, and hands the groups to the renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {
    /** Items closer than this many pixels of a 256 px world tile at the zoom level share a cluster. */
    private static final double MAX_DISTANCE_AT_ZOOM = 100;

    private final GoogleMap mMap;
    private final Set<T> mItems = new LinkedHashSet<>();
    private DefaultClusterRenderer<T> mRenderer;
    private int mZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.clear();
        mRenderer = renderer;
    }

    /** Items may be added and removed from any thread; the map changes on the next cluster(). */
    public void addItem(T item) {
        synchronized (mItems) {
            mItems.add(item);
        }
    }

    public void removeItem(T item) {
        synchronized (mItems) {
            mItems.remove(item);
        }
    }

    /** Forgets every item and removes the markers drawn for them (main thread). */
    public void clearItems() {
        synchronized (mItems) {
            mItems.clear();
        }
        mRenderer.clear();
    }

    /** Regroups the items at the current zoom and redraws them (main thread). */
    public void cluster() {
        CameraPosition position = mMap.getCameraPosition();
        mZoom = position != null ? (int) position.zoom : 0;
        List<T> items;
        synchronized (mItems) {
            items = new ArrayList<>(mItems);
        }
        mRenderer.render(group(items, mZoom));
    }

    public void onCameraChange(CameraPosition position) {
        if ((int) position.zoom != mZoom) {
            cluster();
        }
    }

    /** No cluster or item click listener exists here, so the click is left to the map. */
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /** Positions are read at each cluster(), so a drag needs no bookkeeping here. */
    public void onMarkerDragStart(Marker marker) {
    }

    public void onMarkerDrag(Marker marker) {
    }

    public void onMarkerDragEnd(Marker marker) {
    }

    /** The item whose own marker this is, or null (cluster markers, foreign markers). */
    public T getItemFromMarker(Marker marker) {
        return mRenderer.getItem(marker);
    }

    private List<Cluster<T>> group(List<T> items, int zoom) {
        SphericalMercatorProjection projection = new SphericalMercatorProjection(1);
        double halfSpan = MAX_DISTANCE_AT_ZOOM / 256.0 / Math.pow(2, zoom) / 2;
        Point[] points = new Point[items.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = projection.toPoint(items.get(i).getPosition());
        }
        boolean[] taken = new boolean[points.length];
        List<Cluster<T>> clusters = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            if (taken[i]) continue;
            List<T> members = new ArrayList<>();
            for (int j = i; j < points.length; j++) {
                if (!taken[j] && Math.abs(points[j].x - points[i].x) <= halfSpan && Math.abs(points[j].y - points[i].y) <= halfSpan) {
                    taken[j] = true;
                    members.add(items.get(j));
                }
            }
            clusters.add(new Cluster<>(items.get(i).getPosition(), members));
        }
        return clusters;
    }
}
