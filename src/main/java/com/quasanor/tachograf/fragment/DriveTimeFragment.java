package com.quasanor.tachograf.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.DebugTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;
import com.quasanor.tachograf.util.location.DefaultLocationListener;
import com.quasanor.tachograf.util.location.LocationChangesReceiverCallback;
import com.quasanor.tachograf.util.notification.DriveTimerNotificationUtils;

/**
 * Daily drive timer "DT": 10 h, or 9 h while both weekly 10 h extensions are used. It follows WT's
 * presses, pauses while a rest timer runs, and in the foreground pauses while the vehicle stands and
 * resumes when it moves; DriveTimerNotificationUtils applies the same rule in the background to
 * the same stored state.
 */
public class DriveTimeFragment extends DebugTimerFragment implements LocationChangesReceiverCallback {

    private static final String ACTION_TIME_9_MODE = "com.quasanor.tachografTIME_9_MODE";
    private static final String ACTION_TIME_RESET = "com.quasanor.tachografTIME_RESET";
    private static final String ACTION_REST_TIMER_ACTIVE = "BROADCAST_ACTION_REST_TIMER_ACTIVE";

    /**
     * In debug builds the limits are 10 s and 9 s; otherwise 10 h is 36,000,000 ms and 9 h is
     * 32,400,000 ms.
     */
    private long time10 = App.isDebug() ? 10 * 1000L : 10 * 60 * 60 * 1000L;
    private long time9 = App.isDebug() ? 9 * 1000L : 9 * 60 * 60 * 1000L;

    private boolean time9Mode;
    private boolean isWarningPlayed;
    private boolean isAlertPlayed;
    /**
     * 2 counts as stopped, as in DriveTimerNotificationUtils.
     */
    private int stopsCount = 2;

    private TextView driveTimeView;
    private int backgroundResId;
    private AnimationDrawable animation;

    private LocationManager locationManager;
    private DefaultLocationListener locationListener;

    /**
     * Each setter updates the field and the property stored under timerId together, so the
     * background reader sees the same value.
     */
    private void setTime9Mode(boolean time9Mode) {
        this.time9Mode = time9Mode;
        addProperty(new String[]{timerId, "TIME_9_MODE"}, time9Mode);
    }

    private void setWarningPlayed(boolean isWarningPlayed) {
        this.isWarningPlayed = isWarningPlayed;
        addProperty(new String[]{timerId, "IS_WARNING_PLAYED"}, isWarningPlayed);
    }

    private void setAlertPlayed(boolean isAlertPlayed) {
        this.isAlertPlayed = isAlertPlayed;
        addProperty(new String[]{timerId, "IS_ALERT_PLAYED"}, isAlertPlayed);
    }

    private void setStopsCount(int stopsCount) {
        this.stopsCount = stopsCount;
        addProperty(new String[]{timerId, "STOPS_COUNT"}, stopsCount);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_drive_time, container, false);
        // The id must be set before reloadState, because the property names are built from it.
        setTimerId("DT");
        initBroadcast();

        driveTimeView = view.findViewById(R.id.textview_fragment_wt_drive_time);
        // LongClickFragment lets this view react to the double tap (time editor) only.
        driveTimeView.setOnTouchListener(createOnTouchListener(null, null, needShowEditor()));

        // The manager is kept for requestLocationUpdates in onResume and for stopLocationListener.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        reloadState();
        updateUI();
        return view;
    }

    @Override
    protected void initBroadcast() {
        super.initBroadcast();
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter(ACTION_TIME_9_MODE));
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter(ACTION_TIME_RESET));
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter(ACTION_REST_TIMER_ACTIVE));
    }

    @Override
    public void onResume() {
        super.onResume();
        requestLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Without fine location permission no updates are requested, and the timer follows only WT
        // and the rest timers.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;

        // One listener serves both this fragment and, through its broadcasts, the background
        // DriveTimerNotificationUtils.
        if (locationListener == null) locationListener = new DefaultLocationListener(this);
        // Minimum time 0 and distance 0, so every GPS fix is delivered.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    public void stopLocationListener() {
        // Does nothing if the view was never created or no updates were requested.
        if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * Follows WT's stored state: starts when inactive, is paused while WT is paused, and runs while
     * WT runs unless a rest timer runs.
     */
    public void shortClick() {
        if (!isActive()) setActive(true);
        // Paused when WT is not active or any rest timer runs.
        follow(!DriveTimerNotificationUtils.isWTActive() || DriveTimerNotificationUtils.isActiveRestTimersExist());
        updateUI();
    }

    private void follow(boolean paused) {
        // setPaused is reached only when the state actually changes.
        if (paused != isPaused()) setPaused(paused);
    }

    /**
     * Reset: stops the timer and clears its stored state; the calendar's 9 h mode is kept.
     */
    public void longClick() {
        setActive(false);
        // clearProperties wipes the 9 h mode too, so setTime9Mode stores it again right after.
        clearProperties();
        setTime9Mode(time9Mode);
        // These are not stored, because cleared properties already read back as false, false and
        // 2.
        isWarningPlayed = false;
        isAlertPlayed = false;
        stopsCount = 2;
        updateUI();
    }

    public void refresh() {
        longClick();
    }

    @Override
    protected void initTimerPreferences() {
        super.initTimerPreferences();

        // A missing property reads as false; a missing stop count means stopped (2). Non-numeric
        // stop text throws NumberFormatException.
        time9Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME_9_MODE")));
        isWarningPlayed = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_WARNING_PLAYED")));
        isAlertPlayed = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_ALERT_PLAYED")));
        String stopsCountString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "STOPS_COUNT"));
        stopsCount = (stopsCountString != null) ? Integer.valueOf(stopsCountString) : 2;
    }

    /**
     * DriveTimerNotificationUtils changes the stored state in the background, so it is reread
     * before each tick and fix; the warning becomes milliseconds as in DebugTimerFragment.onResume.
     */
    private void reloadState() {
        initTimerPreferences();
        // For example, 30 minutes becomes 1,800,000 ms; debug builds use a fixed 7 s.
        timeWarning = (App.isDebug()) ? 7000L : timeWarning * 60L * 1000L;
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive while the fragment is detached; they are ignored then.
        if (!isAdded()) return;

        if (ACTION_TIME_9_MODE.equals(intent.getAction())) {
            // A missing extra selects the 10 h limit.
            setTime9Mode(intent.getBooleanExtra("TIME_9_MODE", false));
            updateUI();
            return;
        }

        if (ACTION_TIME_RESET.equals(intent.getAction()) || ACTION_REST_TIMER_ACTIVE.equals(intent.getAction())) {
            // In the background DriveTimerNotificationUtils handles both.
            reloadState();
            if (!isActive() || !ProcessUtils.isAppOnForeground(context)) return;
            if (ACTION_TIME_RESET.equals(intent.getAction())) {
                // Pausing then resuming folds the running segment into the total and starts a new
                // one now, so the week panel counts the new week from zero.
                if (!isPaused()) {
                    setPaused(true);
                    setPaused(false);
                }
            } else if (DriveTimerNotificationUtils.isActiveRestTimersExist()) {
                follow(true);
            } else if (DriveTimerNotificationUtils.isWTActive()) {
                // With WT running and no rest timer, the stored custom pause decides. With WT
                // inactive the pause state is left as it is.
                follow(Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_CUSTOM_PAUSE"))));
            }
            updateUI();
            return;
        }

        // Other actions, TICK included, go on to DebugTimerFragment.
        if ("com.quasanor.tachografTICK".equals(intent.getAction())) reloadState();
        super.onReceive(context, intent);
    }

    @Override
    public void onReceived(Intent intent) {
        // In the background DriveTimerNotificationUtils applies the rule.
        if (!isAdded() || !ProcessUtils.isAppOnForeground(context)) return;
        // Only location broadcasts are handled here.
        if (!DefaultLocationListener.BROADCAST_ACTION_LOCATION_CHANGED.equals(intent.getAction())) return;

        reloadState();
        Location location = intent.getParcelableExtra(DefaultLocationListener.EXTRA_LOCATION_CHANGED);
        // Fixes with an accuracy radius over 100 m are dropped.
        if (!isActive() || !DriveTimerNotificationUtils.isWTActive() || location == null || location.getAccuracy() > 100) return;

        // Under 1 km/h is a stop; two stops in a row pause, one movement resumes unless a rest timer
        // runs.
        if (location.getSpeed() * 3.6f < 1) {
            // Speed is in m/s, so 0.25 m/s is 0.9 km/h and counts as a stop. The count stops at 2:
            // moving gives 0, one stop gives 1 and keeps running, a second stop pauses.
            if (stopsCount < 2) stopsCount++;
        } else {
            stopsCount = 0;
        }
        if (stopsCount >= 2) {
            if (!isPaused()) setPaused(true);
        } else if (isPaused() && !DriveTimerNotificationUtils.isActiveRestTimersExist()) {
            setPaused(false);
        }
        // Stored so that the background rule continues from the same count.
        setStopsCount(stopsCount);
        updateUI();
    }

    @Override
    protected void updateUI() {
        long time = calculateTime();
        long limit = time9Mode ? time9 : time10;

        driveTimeView.setText(formatTime(time));

        // Alert at or over the limit. The warning starts once less than timeWarning remains: with
        // 10 h and 30 min it begins just after 9:30, not at 9:30 exactly. Each sound plays once
        // until a reset clears its stored flag.
        if (time >= limit) {
            setIndicator(R.drawable.alert_wt_red_animation);
            if (!isAlertPlayed) {
                soundManager.playDriveTimeTriple();
                setAlertPlayed(true);
            }
        } else if (limit - time < timeWarning) {
            setIndicator(R.drawable.warning_yellow_animation);
            if (!isWarningPlayed) {
                soundManager.playDriveTimeSingle();
                setWarningPlayed(true);
            }
        } else {
            setIndicator(R.drawable.indicators_green);
        }
    }

    /**
     * Replaces the background only when the state changes, so a running animation is not
     * restarted on every tick.
     */
    private void setIndicator(int resId) {
        // backgroundResId starts at 0, so the first call always sets a background.
        if (resId == backgroundResId) return;
        backgroundResId = resId;

        if (animation != null) animation.stop();
        driveTimeView.setBackgroundResource(resId);
        Drawable background = driveTimeView.getBackground();
        animation = (background instanceof AnimationDrawable) ? (AnimationDrawable) background : null;
        if (animation != null) animation.start();
    }
}
