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
        // The reference is read twice, so the callback can be collected between the check and the
        // call.
        if (callbackWeakRef != null && callbackWeakRef.get() != null) {
            callbackWeakRef.get().onReceived(intent);
        }
    }
}
