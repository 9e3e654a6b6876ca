/*
 * Stand-in for Google Play services' fused location provider, which needs the Play services app
 * that no machine here has. It does the work on the platform LocationManager: GPS updates, each fix
 * handed to the callback as a LocationResult.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
