/*
 * Holds one timer's state and writes it through to PersistantStorage under keys built from
 * timerId, so it can be reloaded on resume and on each broadcast. Displayed time is totalTime, the
 * sum of finished runs, plus elapsedTime, the current run measured from startTime; pausing folds
 * elapsed into total and resuming stamps a new startTime. initTimerPreferences loads the stored
 * values back, and each TICK broadcast rereads the flags and advances elapsedTime while the timer
 * runs. Subclasses supply the button, the UI refresh and the timer id.
 */
package com.quasanor.tachograf.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageButton;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.TimeUtils;

public abstract class TimerFragment extends BroadcastFragment
{
    public static final String TIME_FORMAT_MINUTES_SECONDS = "mm:ss";
    public static final String TIME_FORMAT_HOURS_MINUTES = "HH:mm";

    /**
     * When App.isDebug() is true times show as minutes:seconds, otherwise as hours:minutes.
     */
    protected String timeFormat = (App.isDebug()) ? TIME_FORMAT_MINUTES_SECONDS : TIME_FORMAT_HOURS_MINUTES;

    protected String timerId;
    /**
     * Boxed so they stay null until loaded; isActive() and isPaused() read null as false.
     */
    protected Boolean isActive, isPaused;
    /**
     * startTime is a System.currentTimeMillis() stamp and elapsedTime and totalTime are
     * millisecond spans; endTime is held in memory only.
     */
    protected long startTime, elapsedTime, totalTime, endTime, timeWarning;
    protected boolean isInfiniteAlarmEnabled;

    protected void setTimerId(String timerId)
    {
        this.timerId = timerId;
    }

    protected boolean isActive()
    {
        return (isActive == null) ? false : isActive;
    }

    protected void setActive(Boolean isActive)
    {
        // Starting or stopping resets every time: setPaused(false) first folds and restarts, then
        // start, elapsed and total are zeroed, and only an active timer gets a fresh start stamp.
        this.isActive = isActive;
        setPaused(false);
        setStartTime(0);
        setElapsedTime(0);
        setTotalTime(0);
        if (this.isActive) setStartTime(System.currentTimeMillis());

        addProperty(new String[]{timerId, "IS_ACTIVE"}, this.isActive);
    }

    /**
     * Marks the timer active without touching its times or its paused flag.
     */
    protected void setActive()
    {
        isActive = true;
        addProperty(new String[]{timerId, "IS_ACTIVE"}, true);
    }

    protected boolean isPaused()
    {
        return (isPaused == null) ? false : isPaused;
    }

    protected void setPaused(Boolean isPaused)
    {
        this.isPaused = isPaused;
        // Folding turns total 10 min and elapsed 5 min into total 15 min and elapsed 0, so a
        // resume measures only the new run from the fresh startTime.
        setTotalTime(totalTime + elapsedTime);
        setElapsedTime(0);
        if (!this.isPaused) setStartTime(System.currentTimeMillis());
        // isActive is unboxed here, so it must already be loaded; the button shows selected only
        // while the timer runs.
        if (getTimerButton() != null) getTimerButton().setSelected(isActive && !this.isPaused);

        addProperty(new String[]{timerId, "IS_PAUSED"}, this.isPaused);
    }

    protected long getStartTime() { return startTime; }

    protected void setStartTime(long startTime)
    {
        this.startTime = startTime;
        addProperty(new String[]{timerId, "START_TIME"}, startTime);
    }

    protected long getElapsedTime()
    {
        return elapsedTime;
    }

    protected void setElapsedTime(long elapsedTime)
    {
        this.elapsedTime = elapsedTime;
        addProperty(new String[]{timerId, "ELAPSED_TIME"}, elapsedTime);
    }

    protected long getTotalTime()
    {
        return totalTime;
    }

    protected void setTotalTime(long totalTime)
    {
        this.totalTime = totalTime;
        addProperty(new String[]{timerId, "TOTAL_TIME"}, totalTime);
    }

    protected long getEndTime()
    {
        return endTime;
    }

    protected void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    protected long calculateTime()
    {
        return totalTime + elapsedTime;
    }

    /**
     * The default has no button; a subclass that returns one gets its selected state kept in step
     * with running.
     */
    protected ImageButton getTimerButton()
    {
        return null;
    }

    protected void onReceive(Context context, Intent intent)
    {
        if (!isAdded()) return;

        // Flags are reread on every broadcast, while startTime stays the in-memory value.
        String isActiveString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_ACTIVE"));
        String isPausedString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_PAUSED"));

        isActive = Boolean.valueOf(isActiveString);
        isPaused = Boolean.valueOf(isPausedString);

        if (intent.getAction().equals("com.quasanor.tachografTICK"))
        {
            if (isActive == null || isPaused == null) return;

            if (isActive && !isPaused)
            {
                // Elapsed is recomputed from startTime rather than incremented, so a missed tick
                // loses no time.
                setElapsedTime(System.currentTimeMillis() - startTime);
                updateUI();
            }
        }
    }

    protected void updateUI()
    {
    }

    /**
     * Each overload stores the value as text under the key PersistantStorage builds from the name
     * parts.
     */
    protected void addProperty(String[] names, boolean value)
    {
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(names), Boolean.toString(value));
    }

    protected void addProperty(String[] names, long value)
    {
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(names), Long.toString(value));
    }

    protected void addProperty(String[] names, int value)
    {
        PersistantStorage.addProperty(PersistantStorage.getPropertyName(names), Integer.toString(value));
    }

    protected void initTimerPreferences()
    {
        String isActiveString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_ACTIVE"));
        String isPausedString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_PAUSED"));
        // Boolean.valueOf(null) is false, so a timer with no stored flags loads as inactive and
        // not paused, and missing times load as 0.
        isActive = Boolean.valueOf(isActiveString);
        isPaused = Boolean.valueOf(isPausedString);
        if (getTimerButton() != null) getTimerButton().setSelected(isActive && !isPaused);
        String startTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "START_TIME"));
        startTime = (startTimeString != null) ? Long.valueOf(startTimeString) : 0;
        String elapsedTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "ELAPSED_TIME"));
        elapsedTime = (elapsedTimeString != null) ? Long.valueOf(elapsedTimeString) : 0;
        String totalTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"));
        totalTime = (totalTimeString != null) ? Long.valueOf(totalTimeString) : 0;

        initSettingsPreferences();
    }

    protected void initTimerPreferences(String timerSyncId)
    {
        String isActiveString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_ACTIVE"));
        String isPausedString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_PAUSED"));
        isActive = Boolean.valueOf(isActiveString);
        isPaused = Boolean.valueOf(isPausedString);
        if (getTimerButton() != null) getTimerButton().setSelected(isActive && !isPaused);
        String startTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "START_TIME"));
        startTime = (startTimeString != null) ? Long.valueOf(startTimeString) : 0;
        String elapsedTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "ELAPSED_TIME"));
        elapsedTime = (elapsedTimeString != null) ? Long.valueOf(elapsedTimeString) : 0;
        String totalTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"));
        totalTime = (totalTimeString != null) ? Long.valueOf(totalTimeString) : 0;

        initSettingsPreferences();
    }

    protected void initSettingsPreferences()
    {
        String timeWarningString = PersistantStorage.getProperty("PREFERENCE_WARNING_EXPIRE_TIME");
        // An unset warning defaults to 30 and the infinite alarm to off; a non-numeric stored
        // warning makes Long.valueOf throw.
        timeWarning = (timeWarningString != null) ? Long.valueOf(timeWarningString) : 30;

        String isInfiniteAlarmEnabledString = PersistantStorage.getProperty("PREFERENCE_INFINITE_ALARM");
        isInfiniteAlarmEnabled = (isInfiniteAlarmEnabledString != null) ? Boolean.valueOf(isInfiniteAlarmEnabledString) : false;
    }

    protected void clearProperties()
    {
        for (String s : PersistantStorage.getAll())
        {
            if (TextUtils.isEmpty(s)) continue;

            // Matching is by prefix, so any key that begins with the characters of timerId is
            // removed, including keys of longer ids that start the same way.
            if (s.startsWith(timerId)) PersistantStorage.removeProperty(s);
        }
    }

    protected String formatTime(long time)
    {
        return TimeUtils.getFormat(time, timeFormat);
    }

    protected void onRestTimerActive(boolean isActive)
    {
        // This action is not among the four BroadcastFragment registers, so this fragment's own
        // receiver does not get it; the flag travels as an extra named like the action.
        Intent intent = new Intent();
        intent.setAction("BROADCAST_ACTION_REST_TIMER_ACTIVE");
        intent.putExtra("BROADCAST_ACTION_REST_TIMER_ACTIVE", isActive);
        App.getLocalBroadcastManager().sendBroadcast(intent);
    }

    // Two times are treated as equal when they lie less than a second apart
    protected boolean isEqualsTimeMillis(long firstTime, long secondTime)
    {
        if (firstTime == secondTime)
        {
            return true;
        }
        else
        {
            // With 5000 and 5999 the times match since 5000 + 999 ≥ 5999, but 5000 and 6000 do
            // not; the two branches make the check the same in either argument order.
            if (firstTime < secondTime)
            {
                if (firstTime + 999 >= secondTime) return true;
            }
            else
            {
                if (secondTime + 999 >= firstTime) return true;
            }
        }

        return false;
    }
}
