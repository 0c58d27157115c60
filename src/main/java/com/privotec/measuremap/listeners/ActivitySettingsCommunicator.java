package com.privotec.measuremap.listeners;

/**
 * Notifications from settings screens that the activity must apply to the map.
 */
public interface ActivitySettingsCommunicator {

    void onColorsChanged();
    /**
     * polyId is the id of the polygon the buffer dialog targets.
     */
    void onShowBufferDialog(int polyId);
    void onTransparentToolbar(boolean enabled);
    void onShowScaleBar(boolean show);
    void onMyLocationEnabled(boolean enabled);
    void onMapTypeChanged();
    void onCrosshairReset();
    void onMeasureChanged();
    void onStartSplitOp();
    void startMapOffliner();

}
