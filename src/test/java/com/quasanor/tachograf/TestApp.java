package com.quasanor.tachograf;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The App of every test (robolectric.properties). Robolectric keeps static fields from one test to
 * the next, where a device starts a new process: the support library's LocalBroadcastManager would
 * still deliver to the receivers of the last test's screens, and the sound switch would stay off.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Clearing the singleton makes the next getInstance build a fresh manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both are reset before App.onCreate runs, so nothing it sets up sees the last test's
        // values.
        DriverActivity.isSoundDisabled = false;
        super.onCreate();
    }
}
