// Replacement for the maps utility library's ClusterItem (modified copy used by the code): an item on the map that
// carries its own marker options and icon and is told when the cluster renderer makes or drops its marker.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public interface ClusterItem {
    LatLng getPosition();

    int getType();

    MarkerOptions getOptions();

    BitmapDescriptor getIcon();

    BitmapDescriptor makeIcon();

    boolean isVisible();

    boolean isAnimateMarker();

    void onMarkerCreated(Marker marker);

    void onMarkerDestroyed();
}
