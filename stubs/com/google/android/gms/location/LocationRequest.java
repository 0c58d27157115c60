// Stand-in for Google Play services location: LocationRequest.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private long interval = 3600000L;
    private long fastestInterval = -1L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Unlike Play services, which rejects a negative interval with IllegalArgumentException, this
     * stub stores any value.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /** Unless set, a sixth of the interval. */
    public long getFastestInterval() {
        return fastestInterval >= 0 ? fastestInterval : interval / 6;
    }

    public int getPriority() {
        return priority;
    }
}
