/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app
 * that no machine here has. It does the work on the platform LocationManager: GPS updates, each fix
 * handed to the callback as a LocationResult.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * Abstract here; Play services gives an empty default.
     */
    public abstract void onLocationResult(LocationResult locationResult);
}
