/*
 * Lets the map side hand over its initialized GoogleMap and report errors.
 */
package com.privotec.measuremap.listeners;

import com.google.android.gms.maps.GoogleMap;

public interface ActivityMapCommunicator {

    void onMapInitialized(GoogleMap mGoogleMap);
    void showErrorMessage(CharSequence message);

}
