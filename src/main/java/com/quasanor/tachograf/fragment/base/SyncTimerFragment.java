/*
 * Shares one timer's state between fragments by storing it under a second key prefix, timerSyncId.
 * The active and paused flags are written under both timerId and timerSyncId, while start, elapsed
 * and total times go only under timerSyncId; loading, broadcast handling and the time reads all
 * use that prefix, so fragments with the same timerSyncId see each other's changes.
 */
package com.quasanor.tachograf.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quasanor.tachograf.util.PersistantStorage;

public abstract class SyncTimerFragment extends DebugTimerFragment
{
    protected String timerSyncId;

    protected String getTimerSyncId()
    {
        return timerSyncId;
    }

    protected void setTimerSyncId(String timerSyncId)
    {
        this.timerSyncId = timerSyncId;
    }

    protected void setActive(Boolean isActive)
    {
        // The inherited setActive calls setStartTime and the other time setters virtually, so its
        // time writes land under timerSyncId while its flag goes under timerId.
        super.setActive(isActive);

        addProperty(new String[]{timerSyncId, "IS_ACTIVE"}, this.isActive);
    }

    protected void setPaused(Boolean isPaused)
    {
        super.setPaused(isPaused);

        addProperty(new String[]{timerSyncId, "IS_PAUSED"}, this.isPaused);
    }

    protected void setStartTime(long startTime)
    {
        // Unlike the inherited setter, this writes the start time only under timerSyncId.
        this.startTime = startTime;
        addProperty(new String[]{timerSyncId, "START_TIME"}, startTime);
    }

    protected void setElapsedTime(long elapsedTime)
    {
        this.elapsedTime = elapsedTime;
        addProperty(new String[]{timerSyncId, "ELAPSED_TIME"}, elapsedTime);
    }

    protected void setTotalTime(long totalTime)
    {
        this.totalTime = totalTime;
        addProperty(new String[]{timerSyncId, "TOTAL_TIME"}, totalTime);
    }

    protected void initTimerPreferences()
    {
        // Every value comes from the timerSyncId keys; a missing flag reads as false and a missing
        // time as 0.
        isActive = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "IS_ACTIVE")));
        isPaused = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "IS_PAUSED")));
        if (getTimerButton() != null) getTimerButton().setSelected(isActive && !isPaused);
        String startTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "START_TIME"));
        startTime = (startTimeString != null) ? Long.valueOf(startTimeString) : 0;
        String elapsedTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "ELAPSED_TIME"));
        elapsedTime = (elapsedTimeString != null) ? Long.valueOf(elapsedTimeString) : 0;
        String totalTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "TOTAL_TIME"));
        totalTime = (totalTimeString != null) ? Long.valueOf(totalTimeString) : 0;

        // Because this calls super directly, a subclass override of initSettingsPreferences is
        // skipped here.
        super.initSettingsPreferences();
    }

    protected void clearProperties()
    {
        for (String s : PersistantStorage.getAll())
        {
            if (TextUtils.isEmpty(s)) continue;

            // Both prefixes are cleared, so stopping this timer also wipes the shared state any
            // other fragment reads.
            if (s.startsWith(timerId) || s.startsWith(timerSyncId)) PersistantStorage.removeProperty(s);
        }
    }

    protected void onReceive(Context context, Intent intent)
    {
        if (!isAdded()) return;

        // State is reread from storage on each broadcast to pick up changes made by the other
        // fragment, the times with the flags.
        String isTimerSyncIdActiveString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "IS_ACTIVE"));
        isPaused = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "IS_PAUSED")));
        isActive = Boolean.valueOf(isTimerSyncIdActiveString);
        String startTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "START_TIME"));
        // elapsedTime is not reread: a running timer recomputes it on the next tick, and a stopped
        // one keeps its local value.
        startTime = (startTimeString != null) ? Long.valueOf(startTimeString) : 0;
        String totalTimeString = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerSyncId, "TOTAL_TIME"));
        totalTime = (totalTimeString != null) ? Long.valueOf(totalTimeString) : 0;

        if (intent.getAction().equals("com.quasanor.tachografTICK"))
        {
            if (isActive == null || isPaused == null) return;

            if (isActive && !isPaused)
            {
                // Elapsed is measured from the shared startTime: a start at 10:00:00 and a tick at
                // 10:05:00 give 300,000 ms.
                setElapsedTime(System.currentTimeMillis() - startTime);
                updateUI();
            }
        }
    }
}
