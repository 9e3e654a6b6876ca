/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app
 * that no machine here has. It does the work on the platform LocationManager: GPS updates, each fix
 * handed to the callback as a LocationResult.
 */
package com.google.android.gms.location;

public class LocationRequest {

    /** The only priority the app asks for; the GPS provider serves it. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }

    /**
     * Priority is ignored here; Play services uses it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
