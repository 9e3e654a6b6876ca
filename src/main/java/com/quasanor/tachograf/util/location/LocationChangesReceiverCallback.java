/*
 * Receives each broadcast intent forwarded by LocationChangesBroadcastReceiver.
 */
package com.quasanor.tachograf.util.location;

import android.content.Intent;

public interface LocationChangesReceiverCallback {
    void onReceived(final Intent intent);
}
