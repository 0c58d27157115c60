// Stand-in for Google Play services maps: UiSettings. The stand-in map view draws no controls; the gesture
// switches govern its pan (scroll) and pinch (zoom) handling.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean indoorLevelPickerEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
    }

    /**
     * This switch and the compass, my-location, indoor-picker and toolbar switches only store a
     * flag here, while the real map shows or hides those controls.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }
}
