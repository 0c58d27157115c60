package com.privotec.measuremap.places;

import android.database.MatrixCursor;

import com.google.android.gms.maps.model.LatLng;
import com.privotec.measuremap.model.Place;

import java.util.ArrayList;

/**
 * The place provider's answer: one row per place (description, place id, position), readable as
 * a cursor for the suggestion list or as Place objects for the map.
 */
public class AwesomePlacesCursor extends MatrixCursor {

    public static final String KEY_ID = "_id";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PLACE_ID = "place_id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    private final ArrayList<Place> places = new ArrayList<>();

    public AwesomePlacesCursor() {
        super(new String[] {KEY_ID, KEY_DESCRIPTION, KEY_PLACE_ID, KEY_LATITUDE, KEY_LONGITUDE});
    }

    public void addPlace(String description, String placeId, double latitude, double longitude) {
        Place place = new Place();
        place.setPlaceId(placeId);
        place.setAddress(description);
        place.setPosition(new LatLng(latitude, longitude));
        addRow(new Object[] {places.size(), description, placeId, latitude, longitude});
        places.add(place);
    }

    public ArrayList<Place> getPlaces() {
        return places;
    }
}
