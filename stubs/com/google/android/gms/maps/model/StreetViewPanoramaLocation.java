// Stand-in for Google Play services maps: StreetViewPanoramaLocation, the panorama a street view shows.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
}
