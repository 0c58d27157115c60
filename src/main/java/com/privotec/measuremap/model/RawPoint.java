package com.privotec.measuremap.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A sampled position with its elevation in meters, as the elevation service returns it.
 */
public class RawPoint {
    public double latitude;
    public double longitude;
    public double altitude;

    public RawPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
