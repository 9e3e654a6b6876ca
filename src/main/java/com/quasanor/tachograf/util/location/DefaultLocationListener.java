/*
 * Turns location-provider callbacks into local broadcasts, so other components can react without
 * holding the listener. Each location fix is broadcast with the Location attached as an extra. GPS
 * enable, disable and outage events are broadcast as a bare provider-status action. The callback
 * constructor also registers a LocationChangesBroadcastReceiver for location-change broadcasts, so
 * the callback receives each fix published under that action.
 */
package com.quasanor.tachograf.util.location;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quasanor.tachograf.App;

public class DefaultLocationListener implements LocationListener {

    public static final String BROADCAST_ACTION_LOCATION_CHANGED = "BROADCAST_ACTION_LOCATION_CHANGED";
    public static final String BROADCAST_ACTION_PROVIDER_STATUS = "BROADCAST_ACTION_PROVIDER_STATUS";

    public static final String EXTRA_LOCATION_CHANGED = "EXTRA_LOCATION_CHANGED";

    /**
     * Only the location-change action is subscribed; provider-status broadcasts never reach this
     * callback.
     */
    public DefaultLocationListener(@NonNull LocationChangesReceiverCallback callback) {
        LocationChangesBroadcastReceiver locationChangesBroadcastReceiver = new LocationChangesBroadcastReceiver(callback);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_LOCATION_CHANGED);
        App.getLocalBroadcastManager().registerReceiver(locationChangesBroadcastReceiver, filter);
    }

    /**
     * Registers nothing; an instance made this way only sends broadcasts.
     */
    public DefaultLocationListener() {
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = createIntent(BROADCAST_ACTION_LOCATION_CHANGED, EXTRA_LOCATION_CHANGED, location);

        App.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // Only the GPS provider is reported, and the broadcast carries no extras, so a receiver
        // has to query the provider state itself.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PROVIDER_STATUS);
            App.getLocalBroadcastManager().sendBroadcast(intent);
        }
    }


    @Override
    public void onProviderEnabled(final String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PROVIDER_STATUS);
            App.getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // A return to AVAILABLE sends nothing; only outages are reported.
        if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PROVIDER_STATUS);
                App.getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * The extra is added only when both the name and the location are non-null; otherwise the
     * intent carries just the action.
     */
    private Intent createIntent(@NonNull String action, @Nullable String extraName, @Nullable Location location) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (location != null && extraName != null) {
            intent.putExtra(extraName, location);
        }
        return intent;
    }
}
