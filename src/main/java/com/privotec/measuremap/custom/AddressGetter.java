/*
 * Looks up one address per coordinate with Android's Geocoder and stores each result in a static
 * map keyed by the coordinates as text. Later cache reads for exactly the same position skip the
 * lookup. All callers share the map, and both reads and writes take the class lock.
 */
package com.privotec.measuremap.custom;

import android.location.Address;
import android.location.Geocoder;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reverse geocoding through the device's Geocoder, with the addresses found kept per position.
 */
public class AddressGetter {
    /**
     * Keyed by latitude and longitude joined with a comma, so only an exactly equal position hits;
     * a stored null address reads back like a miss.
     */
    private static final Map<String, String> cache = new HashMap<>();

    public static synchronized String getAddressFromCache(LatLng position) {
        return cache.get(position.latitude + "," + position.longitude);
    }

    public static String getAddressFromCache(AwesomePoint point) {
        return getAddressFromCache(point.getPosition());
    }

    /**
     * Blocking; the address lines joined with ", ", or null when none is found.
     */
    public static String getAddress(double latitude, double longitude, Locale locale) throws IOException {
        // Blocking lookup for at most one result; an IOException from the Geocoder propagates to
        // the caller.
        List<Address> addresses = new Geocoder(App.getContext(), locale).getFromLocation(latitude, longitude, 1);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        Address a = addresses.get(0);
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped and
        // the feature name is used instead.
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            sb.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        }
        String address = sb.length() > 0 ? sb.toString() : a.getFeatureName();
        // Uses the same class lock as getAddressFromCache, so concurrent lookups never write the
        // HashMap at once, while the slow geocoding stays outside the lock.
        synchronized (AddressGetter.class) {
            cache.put(latitude + "," + longitude, address);
        }
        return address;
    }
}
