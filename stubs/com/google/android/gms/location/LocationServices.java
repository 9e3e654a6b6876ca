/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app
 * that no machine here has. It does the work on the platform LocationManager: GPS updates, each fix
 * handed to the callback as a LocationResult.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
