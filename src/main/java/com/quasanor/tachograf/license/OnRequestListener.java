package com.quasanor.tachograf.license;

/**
 * Answer of the licence server to FirebaseRepository.getStartDate. On success the three values are
 * the trial's start time, its warning offset and its end offset, all in seconds, as LicenseTimer
 * stores them.
 */
public interface OnRequestListener {
    void onSucceed(Long extraStartTime, Long timeFromInstall, Long expectDate);

    void onFailed(String errorMessage);
}
