/*
 * Callbacks from a search dropdown to move the map, add polygon points, manage the keyboard and
 * search view, and run place queries.
 */
package com.privotec.measuremap.listeners;

import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

public interface ActivitySearchDropdownCommunicator {

    void addPolygonPoint(LatLng position);

    void showLocation(LatLng position);

    void showLocation(LatLng position, String placeDescription);

    void resetCrosshair();

    void hideSearchView();

    void hideSoftKeyboard();

    void showSearchSoftKeyboard();

    void queryPlaces(String place, int mode);

    LatLng getCrosshairCenter();

    EditText getSearchEditText();

}
