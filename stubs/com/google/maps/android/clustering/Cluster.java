// Replacement for the maps utility library's Cluster (modified copy used by the code): items grouped at one position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;
import java.util.Collections;

public class Cluster<T extends ClusterItem> {
    private final LatLng mPosition;
    private final Collection<T> mItems;

    Cluster(LatLng position, Collection<T> items) {
        mPosition = position;
        mItems = Collections.unmodifiableCollection(items);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Collection<T> getItems() {
        return mItems;
    }

    public int getSize() {
        return mItems.size();
    }
}
