package com.quasanor.tachograf.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.DebugTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;

/**
 * <b>Responsibilities</b>:<br />
 * <ul>
 *     <li>Update and restore the elapsed time.</li>
 *     <li>Update and restore the current week drive time.</li>
 *     <li>Update and restore the last week drive time.</li>
 *     <li>Update UI, including the indicator with the time left of the combined limit.</li>
 *     <li>Apply pending drive time resets.</li>
 * </ul>
 */

public class WeekTimersFragment extends DebugTimerFragment {

    public static final String EXTRA_WEEK = "EXTRA_WEEK";
    public static final String TAG = "WEEK_TIMERS_FRAGMENT";

    /**
     * With 60 h driven last week, 35 h of this week leaves 90 - 95 = -5 h, which puts the
     * indicator into the alert state.
     */
    private long time90 = App.isDebug() ? 1000 * 30 : 1000 * 60 * 60 * 90; // Limit for the combined time of both weeks
    private long time34 = App.isDebug() ? 1000 * 12 : 1000 * 60 * 60 * 34;
    private long time56 = App.isDebug() ? 1000 * 56 : 1000 * 60 * 60 * 56; // Shown while the combined time stays within time34
    private long timeLastWeek; // Drive time of the last week
    private long timeCurrentWeek; // Drive time of the current week

    private long timeWarning = App.isDebug() ? 1000 * 4 : 1000 * 60 * 60; // Below this time left the indicator is in the warning state

    private TextView timeFirstView;
    private TextView timeSecondView;
    private TextView indicatorView;

    private AnimationDrawable animation;

    /**
     * Sets and saves local variable {@link #timeLastWeek} to the specified value.
     *
     * @param timeLastWeek - value to set to {@link #timeLastWeek}.
     */
    public void setTimeLastWeek(long timeLastWeek) {
        this.timeLastWeek = timeLastWeek;
        // Commit change to the preferences
        addProperty(new String[]{timerId, "TIME_LAST_WEEK"}, timeLastWeek);
    }

    /**
     * Sets and saves local variable {@link #timeCurrentWeek} to the specified value.
     *
     * @param timeCurrentWeek - value to set to {@link #timeCurrentWeek}.
     */
    public void setTimeCurrentWeek(long timeCurrentWeek) {
        this.timeCurrentWeek = timeCurrentWeek;
        // Commit change to the preferences
        addProperty(new String[]{timerId, "TIME_CURRENT_WEEK"}, timeCurrentWeek);
    }


    /**
     * Sets the indicator color to green and stops the 'warning' or 'alert' animation.
     */
    private void setIndicatorGreen() {
        if (animation != null) {
            animation.stop();
        }
        indicatorView.setBackgroundResource(R.drawable.indicators_green);
    }

    /**
     * Sets the indicator color to yellow and starts the 'warning' animation.
     */
    private void setIndicatorWarning() {
        indicatorView.setBackgroundResource(R.drawable.warning_yellow_animation);
        // The drawable has to be fetched again after setBackgroundResource, because the old
        // reference points to the earlier background.
        animation = (AnimationDrawable) indicatorView.getBackground();
        animation.start();
    }

    /**
     * Sets the indicator color to red and starts the 'alert' animation.
     */
    private void setIndicatorAlert() {
        indicatorView.setBackgroundResource(R.drawable.alert_wt_red_animation);
        // The previous animation is stopped after the new background is set; the fresh drawable is
        // then started.
        if (animation != null) {
            animation.stop();
        }
        animation = (AnimationDrawable) indicatorView.getBackground();
        animation.start();
    }

    /**
     * Based on the <b>param</b> sets the state of the timer to active/inactive.
     * Stores the state of the timer to the preferences.
     *
     * @param isActive - state to be set.
     */
    @Override
    protected void setActive(Boolean isActive) {
        this.isActive = isActive;
        // Commit change to preferences
        addProperty(new String[]{timerId, "IS_ACTIVE"}, this.isActive);
    }

    /**
     * Based on the <b>param</b> sets the state of the timer to paused/resumed.
     * When paused, it updates the <b>totalTime</b> and <b>elapsedTime</b> fields.
     * Stores the state of the timer to the preferences.
     *
     * @param isPaused - state to be set.
     * @see #updateUI()
     */
    @Override
    protected void setPaused(Boolean isPaused) {
        this.isPaused = isPaused;
        // isPaused is unboxed, so null passed here throws.
        if (!this.isPaused) {
            // If resumed start counting
            setStartTime(System.currentTimeMillis());
        } else {
            // If paused stop counting and save time
            setStartTime(0);
            // On pause the running slice is folded into the total and cleared, so time is never
            // counted twice.
            setTotalTime(totalTime + elapsedTime);
            setElapsedTime(0);
        }
        // Commit change to the preferences
        addProperty(new String[]{timerId, "IS_PAUSED"}, this.isPaused);
    }

    /**
     * Inflates the week timers layout for the current drive mode.
     * Initializes all of its UI elements.
     * Inits the timer with timerId and initializes its preferences.
     *
     * @param inflater           - The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          - This is the parent view that the fragment's
     *                           UI should be attached to. The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState - If non-null, this fragment is being re-constructed
     *                           from a previous saved state.
     * @return Returns the root view for the layout specified by the resource.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Initialize drive mode
        initDriveMode();
        // Inflate the layout
        view = driveMode == 0 ? inflater.inflate(R.layout.fragment_week_timers, container, false) :
                inflater.inflate(R.layout.fragment_week_timers_second_mode, container, false);

        // Init fields
        initBroadcast();
        setTimerId("WEEK_TIMERS");
        initViews();

        initTimerPreferences();
        // A missing flag counts as a pending reset, so the first launch starts with both weeks at
        // zero.
        String shouldReset = PersistantStorage.getProperty("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET");
        // Reset the week timers when the reset flag is set or missing
        if (shouldReset == null || Boolean.valueOf(shouldReset)) {
            // refresh runs after initTimerPreferences so its zero values replace any that were
            // just loaded.
            refresh();
            // Mark the reset as done
            PersistantStorage.addProperty("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET", String.valueOf(false));
        }
        updateUI();
        return view;
    }

    /**
     * Sets up the UI.
     */
    private void initViews() {
        timeFirstView = view.findViewById(R.id.textview_fragment_week_timers_first);
        timeSecondView = view.findViewById(R.id.textview_fragment_week_timers_second);
        indicatorView = view.findViewById(R.id.textview_fragment_week_timers_indicator);
    }

    @Override
    protected void initBroadcast() {
        super.initBroadcast();

        // Filter for drive timer state broadcasts
        IntentFilter intentFilter = new IntentFilter("com.quasanor.tachografDRIVE_TIMER_STATE");
        // The receiver registered with super is reused, so onReceive gets both these actions and
        // the superclass ones.
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);

        // Filter for time reset broadcasts
        intentFilter = new IntentFilter("com.quasanor.tachografTIME_RESET");
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Inits the fields of the timer from preferences.
     */
    @Override
    protected void initTimerPreferences() {
        super.initTimerPreferences();
        String time = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME_LAST_WEEK"));
        timeLastWeek = time != null ? Long.valueOf(time) : 0;
        time = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME_CURRENT_WEEK"));
        timeCurrentWeek = time != null ? Long.valueOf(time) : 0;
    }

    /**
     * Clears <b>ALL</b> the preferences which start with the timerId prefix.
     */
    @Override
    protected void clearProperties() {
        // Delete all the preferences which start with specified timer id prefix
        for (String key : PersistantStorage.getAll()) {
            // Every key starting with timerId is removed, including keys of other timers whose ids
            // share that prefix.
            if (!TextUtils.isEmpty(key) && key.startsWith(timerId)) {
                PersistantStorage.removeProperty(key);
            }
        }
    }

    /**
     * See {@link DebugTimerFragment#onResume()}.<br />
     * Additionally, if the drive timer reset counter is positive,
     * then it will set both weeks (current and last) to 0, initialize timer preferences and
     * decrement the counter.
     */
    @Override
    public void onResume() {
        super.onResume();
        initTimerPreferences();

        // Apply a pending drive time reset
        int pendingResets = getPendingDriveTimeResets();
        // Only one pending reset is used per resume; a counter of 3 is applied once and stored as
        // 2.
        if (pendingResets > 0) {
            setTimeCurrentWeek(0);
            setTimeLastWeek(0);
            // The week values are stored as zero first and then removed by clearProperties, so
            // initTimerPreferences reads them back as 0.
            clearProperties();
            initTimerPreferences();
            updateDriveTimeResetCounter(pendingResets);
        }
        updateUI();
    }

    /**
     * Returns how many times the drive timers are supposed to reset
     * by reading the PREFERENCE_DRIVE_TIMER_RESET property.
     *
     * @return number of pending resets.
     */
    private int getPendingDriveTimeResets() {
        String prefValue = PersistantStorage.getProperty("PREFERENCE_DRIVE_TIMER_RESET");
        // Integer.valueOf throws on a non-numeric stored value.
        return prefValue != null ? Integer.valueOf(prefValue) : 0;
    }

    /**
     * Stores the specified counter decremented by one as the PREFERENCE_DRIVE_TIMER_RESET property.
     *
     * @param counter - counter to decrement.
     */
    private void updateDriveTimeResetCounter(int counter) {
        PersistantStorage.addProperty("PREFERENCE_DRIVE_TIMER_RESET", Integer.toString(counter - 1));
    }

    /**
     * Clears the timer preferences and sets both weeks to 0.
     */
    public void refresh() {
        clearProperties();
        setTimeCurrentWeek(0);
        setTimeLastWeek(0);
    }

    /**
     * See {@link DebugTimerFragment#updateUI()}.
     * Additionally, sets the text to {@link #timeFirstView} and {@link #timeSecondView},
     * which are the displays for the week timers.
     */
    @Override
    protected void updateUI() {
        // Update current week drive time value from drive timer
        setTimeCurrentWeek(calculateTime());
        // Update shown times on the screen
        timeFirstView.setText(formatTime(timeLastWeek));
        timeSecondView.setText(formatTime(timeCurrentWeek));
        // Update shown indicator on the screen
        long minusWeekTime;
        // A last week at or under time34 counts as time34. With 20 h last week and 10 h this week:
        // 10 + 34 = 44 > 34, so 46 h left.
        minusWeekTime = timeLastWeek <= time34 ? timeCurrentWeek + time34 : timeCurrentWeek + timeLastWeek;
        // A combined time at or under time34 can only happen when the current week is zero, so
        // time56 is shown.
        if (minusWeekTime > time34) {
            long timeLeft = time90 - minusWeekTime;
            // Set inside the timer the time left for the timer to reach its max drive time
            indicatorView.setText(formatTime(timeLeft));
            // Set timer to green
            setIndicatorGreen();
            if (timeLeft < timeWarning) {
                setIndicatorWarning();
            }
            // Time left under zero is also under timeWarning, so warning runs and alert then
            // replaces it.
            if (minusWeekTime > time90) {
                setIndicatorAlert();
            }
        } else {
            // Set timer to green
            indicatorView.setText(formatTime(time56));
            setIndicatorGreen();
        }
    }

    /**
     * Handles the time reset and tick broadcasts while the app is on foreground.
     */
    @Override
    protected void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.quasanor.tachografTICK":
                // Ticks in the background are ignored; onResume reloads the stored state when the
                // app comes back.
                if (!ProcessUtils.isAppOnForeground(context)) {
                    break;
                }
                applyCurrentWeekTimerState();
                break;

            case "com.quasanor.tachografTIME_RESET":
                if (!ProcessUtils.isAppOnForeground(context)) {
                    // Ignore resets while the app is in the background
                    break;
                }
                // The current week is captured before resetTimers zeroes it, so it can become last
                // week.
                long newTimeLastWeek = timeCurrentWeek;
                resetTimers();
                clearProperties();
                initTimerPreferences();
                // Without EXTRA_WEEK the current week rolls into last week; with it set, both
                // weeks stay at zero.
                if (!intent.getBooleanExtra(EXTRA_WEEK, false)) {
                    setTimeLastWeek(newTimeLastWeek);
                }
                updateUI();
                break;
        }
    }

    /**
     * Sets 0 as values for all displayed timers.
     */
    private void resetTimers() {
        setTimeCurrentWeek(0);
        setTimeLastWeek(0);
        setElapsedTime(0);
        setTotalTime(0);
        setStartTime(0);
        setEndTime(0);
    }

    /**
     * Updates the state of the week timer and updates the UI.
     */
    private void applyCurrentWeekTimerState() {

        // Get the latest drive timer elapsed time
        String elapsedTimeStr = PersistantStorage.getProperty(
                PersistantStorage.getPropertyName("DT", "ELAPSED_TIME"));
        String totalTimeStr = PersistantStorage.getProperty(
                PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"));
        // totalTime is reloaded from storage because the background pause path may have changed
        // it.
        totalTime = totalTimeStr != null ? Long.valueOf(totalTimeStr) : 0;


        long driveElapsedTime = elapsedTimeStr != null ? Long.valueOf(elapsedTimeStr) : 0;
        // A zero drive elapsed time means the drive timer is paused or stopped, so the running
        // slice is folded into the total.
        if (driveElapsedTime == 0) {
            // The drive timer is inactive or paused -> update total
            totalTimeStr = PersistantStorage.getProperty(
                    PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"));
            setTotalTime((totalTimeStr != null ? Long.valueOf(totalTimeStr) : 0) + elapsedTime);
        }
        // The elapsed time follows the drive timer's value, so this week counts only drive time.
        setElapsedTime(driveElapsedTime);
        updateUI();
    }
}
