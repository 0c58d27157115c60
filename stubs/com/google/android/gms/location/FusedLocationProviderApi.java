// Stand-in for Google Play services location: FusedLocationProviderApi (the results the real one returns as
// PendingResult are not used by the code and left out).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
