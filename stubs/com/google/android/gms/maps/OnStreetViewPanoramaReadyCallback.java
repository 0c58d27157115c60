// Stand-in for Google Play services maps: OnStreetViewPanoramaReadyCallback.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
