package com.quasanor.tachograf.license;

/**
 * Stand-in for the licence server (a Firebase function, ConstUtils.FIREBASE_FUNCTION) that hands
 * out this install's trial times. That server can't be had here, so every request is refused:
 * DriverActivity.checkLicense then starts no timer, as it does when the real server fails.
 */
public class FirebaseRepository {

    public void getStartDate(DeviceModel model, OnRequestListener listener) {
        listener.onFailed("The licence server is not available");
    }
}
