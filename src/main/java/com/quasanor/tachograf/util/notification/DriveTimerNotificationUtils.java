/*
 * Pauses and resumes the drive timer ("DT") in the background, using GPS speed and the state of
 * other timers shared through PersistantStorage. It listens for four local broadcasts: location
 * fixes, GPS provider status, rest-timer activity and a time reset. It reacts only while the app
 * is not in the foreground. The reset and location handlers first reload state with
 * initTimerPreferences, and each setter writes its value straight back, so storage rather than
 * this instance holds the state. Running time is totalTime of finished segments plus elapsedTime
 * of the current one, which started at startTime.
 */
package com.quasanor.tachograf.util.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;
import com.quasanor.tachograf.util.location.DefaultLocationListener;

/**
 * Drive timer
 */
public class DriveTimerNotificationUtils extends AbstractTimerNotificationUtils {
    /**
     * Timer id passed to getPropertyName to build each storage key this class reads or writes for
     * itself.
     */
    private String timerId = "DT";
    /**
     * startTime marks the start of the current running segment, elapsedTime holds that segment's
     * length as last stored, and totalTime holds the sum of earlier segments.
     */
    private long startTime;
    private long elapsedTime;
    private long totalTime;

    //Warning/Alert
    private boolean isWarningPlayed;
    private boolean isAlertPlayed;

    /**
     * Counts consecutive stop fixes, capped at 2; reaching 2 pauses the timer. Starting at 2 means
     * the timer counts as stopped until a moving fix arrives.
     */
    private int stopsCount = 2;

    private LocationManager locationManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * 10 and 9 hours in milliseconds (36,000,000 and 32,400,000), or 10 and 9 seconds in debug
     * builds.
     */
    private long time10, time9;
    private boolean isTime9Mode;
    /**
     * isCustomPause keeps the pause state that held before an automatic pause taken while GPS was
     * off; the rest-timer handler restores it through setPaused.
     */
    private boolean isCustomPause;

    public DriveTimerNotificationUtils(@NonNull Context context) {
        super(context);
        time10 = App.isDebug() ? 10 * 1000 : 10 * 60 * 60 * 1000;
        time9 = App.isDebug() ? 9 * 1000 : 9 * 60 * 60 * 1000;
        // The initTimerPreferences override in this class never calls initSettingsPreferences, so
        // this value stays: 1,800,000 ms, or 3,000 ms in debug builds.
        this.timeWarning = App.isDebug() ? 3 * 1000 : 30 * 60 * 1000;
        // locationManager is set before anything checks GPS, and the receiver gets broadcasts from
        // construction until hide().
        initLocationListeners();
        initBroadcast();

    }

    public static boolean isWTActive() {
        // Working time counts as running only when WT_SYNC is active and not paused; missing keys
        // read as false.
        String isWTActiveStorage = PersistantStorage.getProperty(PersistantStorage.getPropertyName("WT_SYNC", "IS_ACTIVE"));
        boolean isWTActive = isWTActiveStorage != null ? Boolean.valueOf(isWTActiveStorage) : false;

        String isWTPausedStorage = PersistantStorage.getProperty(PersistantStorage.getPropertyName("WT_SYNC", "IS_PAUSED"));
        boolean isWTPaused = isWTPausedStorage != null ? Boolean.valueOf(isWTPausedStorage) : false;

        return isWTActive && !isWTPaused;
    }

    /**
     * This setter and those below update the field and persist it at once, so a later
     * initTimerPreferences reload sees the same value.
     */
    public void setTime9Mode(boolean value) {
        this.isTime9Mode = value;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "TIME_9_MODE"), Boolean.toString(isTime9Mode));
    }

    private void setStopsCount(int value) {
        this.stopsCount = value;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "STOPS_COUNT"), Integer.toString(stopsCount));
    }

    public void setWarningPlayed(boolean isWarningPlayed) {
        this.isWarningPlayed = isWarningPlayed;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "IS_WARNING_PLAYED"), Boolean.toString(isWarningPlayed));
    }

    public void setAlertPlayed(boolean isAlertPlayed) {
        this.isAlertPlayed = isAlertPlayed;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "IS_ALERT_PLAYED"), Boolean.toString(isAlertPlayed));
    }

    protected void setStartTime(long time) {
        startTime = time;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "START_TIME"), Long.toString(startTime));
    }

    protected void setElapsedTime(long time) {
        this.elapsedTime = time;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "ELAPSED_TIME"), Long.toString(time));
    }

    protected void setTotalTime(long time) {
        this.totalTime = time;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"), Long.toString(time));
    }

    @Override
    protected long calculateTime(String timerId) {
        return totalTime + elapsedTime;
    }

    public static boolean isActiveRestTimersExist() {
        // Boolean.valueOf(null) is false, so a missing key counts as inactive or not paused. The
        // result is true if any of the SB, DB or WB timers is active and not paused.
        boolean isSBActive = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("SB", "IS_ACTIVE")));
        boolean isSBPaused = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("SB", "IS_PAUSED")));

        boolean isDBActive = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("DB", "IS_ACTIVE")));
        boolean isDBPaused = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("DB", "IS_PAUSED")));

        boolean isWBActive = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("WB", "IS_ACTIVE")));
        boolean isWBPaused = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("WB", "IS_PAUSED")));

        return (isSBActive && !isSBPaused) || (isDBActive && !isDBPaused) || (isWBActive && !isWBPaused);
    }

    public void setCustomPause(boolean value) {
        this.isCustomPause = value;
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "IS_CUSTOM_PAUSE"), Boolean.toString(isCustomPause));
    }

    private void applyCustomPause() {
        // Acts only in the background while a rest timer runs; a timer that is already paused is
        // left alone.
        if (!ProcessUtils.isAppOnForeground(context) && isActiveRestTimersExist()) {
            if (!isPaused) {
                if (!isGpsProviderEnabled()) {
                    // isPaused is false here, so this records that the timer was running before
                    // this GPS-off pause.
                    setCustomPause(isPaused);
                }

                isPaused = true;

                // Folds the current segment into the total and zeroes it, so no running time
                // accrues while paused.
                setTotalTime(totalTime + elapsedTime);
                setElapsedTime(0);

                PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "IS_PAUSED"), Boolean.toString(isPaused));
            }
        }
    }

    public void setPaused(Boolean paused) {
        // Acts only in the background with no rest timer running. Resuming also needs working time
        // to be running, while pausing does not. When the condition fails, the call changes
        // nothing.
        if (!ProcessUtils.isAppOnForeground(context) && !isActiveRestTimersExist() && (isWTActive() || paused)) {

            if (!isGpsProviderEnabled() && paused) {
                // Stores the state from before this pause; the rest-timer handler later reads it
                // back as isCustomPause.
                setCustomPause(isPaused);
            }

            // Going from paused to running opens a new segment at the current time; pausing leaves
            // startTime unchanged.
            if (paused != isPaused && !paused) {
                setStartTime(System.currentTimeMillis());
            }
            isPaused = paused;

            setTotalTime(totalTime + elapsedTime);
            setElapsedTime(0);

            PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "IS_PAUSED"), Boolean.toString(isPaused));
        }
    }



    private boolean isGpsProviderEnabled() {
        // Relies on initLocationListeners having set locationManager in the constructor.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void initLocationListeners() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void initBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DriveTimerNotificationUtils.this.onReceive(context, intent);
            }
        };

        // Each action is registered as a separate filter on the same receiver; hide() unregisters
        // them all.
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter(DefaultLocationListener.BROADCAST_ACTION_PROVIDER_STATUS));
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter(DefaultLocationListener.BROADCAST_ACTION_LOCATION_CHANGED));

        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ACTION_REST_TIMER_ACTIVE"));
        // Intent filters match the action string exactly, so senders must use these same literals.
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter("com.quasanor.tachografTIME_RESET"));
    }

    @Override
    public void initTimerPreferences() {
        // Overwrites each in-memory field from storage. Missing keys give false, 0, or 2 for
        // stopsCount, and Boolean.valueOf(null) gives false for the two flags.
        isActive = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_ACTIVE")));
        isPaused = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_PAUSED")));

        String startTimeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "START_TIME"));
        startTime = startTimeStr != null ? Long.valueOf(startTimeStr) : 0;

        String elapsedTimeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "ELAPSED_TIME"));
        elapsedTime = elapsedTimeStr != null ? Long.valueOf(elapsedTimeStr) : 0;

        String totalTimeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"));
        totalTime = totalTimeStr != null ? Long.valueOf(totalTimeStr) : 0;

        String isWarningPlayedStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_WARNING_PLAYED"));
        isWarningPlayed = isWarningPlayedStr != null ? Boolean.valueOf(isWarningPlayedStr) : false;

        String isAlertPlayedStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_ALERT_PLAYED"));
        isAlertPlayed = isAlertPlayedStr != null ? Boolean.valueOf(isAlertPlayedStr) : false;

        String isTime9ModeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME_9_MODE"));
        isTime9Mode = isTime9ModeStr != null ? Boolean.valueOf(isTime9ModeStr) : false;

        String isCustomPauseStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_CUSTOM_PAUSE"));
        isCustomPause = isCustomPauseStr != null ? Boolean.valueOf(isCustomPauseStr) : false;

        String stopsCountStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(this.timerId, "STOPS_COUNT"));
        stopsCount = stopsCountStr != null ? Integer.valueOf(stopsCountStr) : 2;
    }

    private void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // Null or empty actions are ignored.
        if (TextUtils.isEmpty(intentAction)) {
            return;
        }

        switch (intentAction) {
            default:
                break;
            // Each handled action returns at once while the app is in the foreground; the
            // provider-status case does nothing further.
            case DefaultLocationListener.BROADCAST_ACTION_PROVIDER_STATUS:
                if (ProcessUtils.isAppOnForeground(context)) {
                    return;
                }

                break;
            case "com.quasanor.tachografTIME_RESET":
                if (ProcessUtils.isAppOnForeground(context)) {
                    return;
                }

                // Pausing then resuming folds elapsed time into the total and starts a new segment
                // from now; a stored state that is not running (e.g. paused at a stop) stays.
                initTimerPreferences();
                if (isActive && !isPaused) {
                    setPaused(true);
                    setPaused(false);
                }
                break;
            case "BROADCAST_ACTION_REST_TIMER_ACTIVE":
                if (ProcessUtils.isAppOnForeground(context)) {
                    return;
                }

                // When no rest timer runs and working time runs, the state saved in isCustomPause
                // is restored. Otherwise the drive timer is paused if a rest timer is running.
                if (!isActiveRestTimersExist() && isWTActive()) {
                    setPaused(isCustomPause);
                } else {
                    applyCustomPause();
                }

                break;
            case DefaultLocationListener.BROADCAST_ACTION_LOCATION_CHANGED:
                if (ProcessUtils.isAppOnForeground(context)) {
                    return;
                }

                initTimerPreferences();
                // Fixes are used only while both the drive timer and working time are active.
                if (isActive && isWTActive()) {
                    Location location = intent.getParcelableExtra(DefaultLocationListener.EXTRA_LOCATION_CHANGED);

                    if (location != null) {
                        // Fixes whose reported accuracy radius exceeds 100 metres are dropped.
                        if (location.getAccuracy() > 100) {
                            return;
                        }

                        onLocationChanged(location);
                    }
                }
                break;
        }
    }

    private void onLocationChanged(@NonNull Location location) {
        float speed = formatSpeed(location.getSpeed());
        // Speeds below 1 km/h count as a stop. Starting from stopsCount 0, two stop fixes reach 2
        // and pause the timer; one moving fix resets the count to 0 and resumes it.
        boolean isStop = speed < 1;

        if (isWTActive()) {
            if (isStop) {
                if (stopsCount < 2) {
                    stopsCount++;
                }
            } else {
                stopsCount = 0;
            }

            // setPaused may still decline under its own conditions, and the counter is saved
            // either way.
            if (stopsCount >= 2) {
                if (!isPaused) {
                    setPaused(true);
                }
            } else {
                if (isPaused) {
                    setPaused(false);
                }
            }

            setStopsCount(stopsCount);
        }
    }

    private float formatSpeed(float mps) {
        // Converts m/s to km/h; for example, 0.25 m/s gives 0.9 km/h, which counts as a stop.
        final float kmps = 3.6f;
        return mps * kmps;
    }

    @Override
    public void hide() {
        // One call removes the receiver from all four filters registered in initBroadcast.
        App.getLocalBroadcastManager().unregisterReceiver(broadcastReceiver);
    }
}
