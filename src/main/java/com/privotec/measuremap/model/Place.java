/*
 * Stores a place's position, place id, address and user name as fields of a Parse object under
 * fixed string keys. The position is kept as a ParseGeoPoint, converted from a LatLng in
 * setPosition and back in toLatLng.
 */
package com.privotec.measuremap.model;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * A searched place, kept in the user's search history on Parse.
 */
@ParseClassName("PlacesHistory")
public class Place extends ParseObject {

    public ParseGeoPoint getPosition() {
        return getParseGeoPoint("position");
    }

    /**
     * Only latitude and longitude are kept, and a null position throws when its fields are read.
     */
    public void setPosition(LatLng position) {
        put("position", new ParseGeoPoint(position.latitude, position.longitude));
    }

    public String getPlaceId() {
        return getString("placeId");
    }

    public void setPlaceId(String placeId) {
        put("placeId", placeId);
    }

    public String getAddress() {
        return getString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    public void setUsername(String username) {
        put("username", username);
    }

    /**
     * Gives null when no position was stored, so callers must check before using the result.
     */
    public LatLng toLatLng() {
        ParseGeoPoint p = getPosition();
        return p != null ? new LatLng(p.getLatitude(), p.getLongitude()) : null;
    }
}
