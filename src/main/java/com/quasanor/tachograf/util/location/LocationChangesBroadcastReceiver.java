package com.quasanor.tachograf.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Used for callback intent
 */
public class LocationChangesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Held weakly so a registered receiver does not keep the callback's owner alive.
     */
    private WeakReference<LocationChangesReceiverCallback> callbackWeakRef;

    public LocationChangesBroadcastReceiver(@NonNull LocationChangesReceiverCallback callback) {
        this.callbackWeakRef = new WeakReference<>(callback);
    }

    /**
     * Without a callback, received intents are ignored.
     */
    public LocationChangesBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reference is read once, so the callback cannot be collected between the check and
        // the call.
        LocationChangesReceiverCallback callback = callbackWeakRef != null ? callbackWeakRef.get() : null;
        if (callback != null) {
            callback.onReceived(intent);
        }
    }
}
