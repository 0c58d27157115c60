/*
 * Callbacks to the hosting activity about saving progress, removed polygons and a cleared map.
 */
package com.privotec.measuremap.listeners;

import com.privotec.measuremap.model.AwesomePolygon;

public interface ActivityAppCommunicator {

    void onChangesSaved(); // Saving Changes finished

    void onSavingChanges(); // Saving changes started

    void onPolygonRemoved(AwesomePolygon removedPolygon);

    void onMapCleared();
}
