package com.privotec.measuremap.listeners;

/**
 * Notifications from settings screens that the activity must apply to the map.
 */
public interface ActivitySettingsCommunicator {

    void onColorsChanged();
    /**
     * shape selects which shape the buffer dialog targets.
     */
    void onShowBufferDialog(int shape);
    void onTransparentToolbar(boolean mActive);
    void onShowScaleBar(boolean show);
    void onMyLocationEnabled(boolean enabled);
    void onMapTypeChanged();
    void onCrosshairReset();
    void onMeasureChanged();
    void onStartSplitOp();
    void startMapOffliner();

}
