// Stand-in for Google Play services maps: StreetViewPanorama. There is no panorama imagery here, so a new
// position finds no panorama: the change listener is told so (null) on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnStreetViewPanoramaChangeListener changeListener;
    private boolean panningGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean userNavigationEnabled = true;
    private boolean streetNamesEnabled = true;

    StreetViewPanorama() {
    }

    /**
     * Ignores the position and always reports null on the main looper; Google Play services
     * reports the nearby panorama's location when it finds one.
     */
    public void setPosition(LatLng position) {
        handler.post(new Runnable() {
            public void run() {
                if (changeListener != null) changeListener.onStreetViewPanoramaChange(null);
            }
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigationEnabled = enabled;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }
}
