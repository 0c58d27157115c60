// Stand-in for Google Play services location: LocationServices. The fused provider hands on fixes from
// Android's LocationManager (GPS and network for high accuracy, network otherwise, passive if neither is
// there), no more often than the request's fastest interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real fused provider, which blends GPS, Wi-Fi, cell and sensor data, this one only
 * relays LocationManager fixes, and it delivers them on the main looper rather than on the calling
 * thread's looper as the real API does.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest last known fix of the device's providers, or null (also without location permission). */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location best = null;
            try {
                for (String provider : manager.getAllProviders()) {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
            } catch (SecurityException e) {
                return null;
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            removeLocationUpdates(client, listener);
            LocationManager manager = manager(client);
            List<String> all = manager.getAllProviders(), providers = new ArrayList<>();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && all.contains(LocationManager.GPS_PROVIDER))
                providers.add(LocationManager.GPS_PROVIDER);
            if (all.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
            if (providers.isEmpty() && all.contains(LocationManager.PASSIVE_PROVIDER)) providers.add(LocationManager.PASSIVE_PROVIDER);
            android.location.LocationListener forward = new android.location.LocationListener() {
                private long lastDelivered = Long.MIN_VALUE;

                public void onLocationChanged(Location location) {
                    long now = SystemClock.elapsedRealtime();
                    if (lastDelivered != Long.MIN_VALUE && now - lastDelivered < request.getFastestInterval()) return;
                    lastDelivered = now;
                    listener.onLocationChanged(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : providers)
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
            requests.put(listener, forward);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            android.location.LocationListener forward = requests.remove(listener);
            if (forward != null) manager(client).removeUpdates(forward);
        }
    }
}
