/*
 * Shared base for timer notifications. It holds the pause and active flags and reads the warning
 * and infinite-alarm settings from PersistantStorage. It chooses between a single and an endlessly
 * repeating warning or alert sound, and computes a timer's running time from values stored under
 * the timer's id.
 */
package com.quasanor.tachograf.util.notification;

import android.content.Context;
import android.support.annotation.NonNull;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;
import com.quasanor.tachograf.util.SoundManager;
import com.quasanor.tachograf.util.TimeUtils;

public abstract class AbstractTimerNotificationUtils implements TimerNotificationUtils {
    protected Context context;
    protected final long maxBoundTimer;
    protected boolean isPaused;
    protected boolean isActive;
    /**
     * Debug builds format times as minutes:seconds, release builds as hours:minutes.
     */
    protected String timeFormat = App.isDebug() ? "mm:ss" : "HH:mm";
    protected SoundManager soundManager = SoundManager.getInstance();
    protected long timeWarning;
    protected boolean isInfiniteAlarmEnabled;

    public AbstractTimerNotificationUtils(@NonNull Context context) {
        this.context = context;
        // 60,000 ms normally, 10,000 ms in debug builds.
        this.maxBoundTimer = (App.isDebug() ? 10 : 60) * 1000;
    }

    protected void initTimerPreferences() {
        initSettingsPreferences();
    }

    /**
     * Restore settings preferences from persistant storage
     */
    protected void initSettingsPreferences() {
        String timeWarningMinutes = PersistantStorage.getProperty("PREFERENCE_WARNING_EXPIRE_TIME");

        // The stored value is minutes as text, and a missing setting defaults to 30. The next step
        // turns 30 into 1,800,000 ms, while debug builds always use 7,000 ms. Non-numeric text
        // makes Long.valueOf throw.
        this.timeWarning = timeWarningMinutes != null ? Long.valueOf(timeWarningMinutes) : 30;

        //Format minutes
        timeWarning = App.isDebug() ? 7 * 1000 : timeWarning * 60 * 1000;


        String infiniteAlarmType = PersistantStorage.getProperty("PREFERENCE_INFINITE_ALARM");
        // Any stored text other than "true" (ignoring case) leaves the infinite alarm off.
        isInfiniteAlarmEnabled = infiniteAlarmType != null ? Boolean.valueOf(infiniteAlarmType) : false;
    }

    /**
     * After warning time has become applicable to the time
     */
    protected void playWarning() {
        // Endless playback happens only when the app is in the background and the setting is on;
        // otherwise the single sound plays.
        if (!ProcessUtils.isAppOnForeground(context) && isInfiniteAlarmEnabled) {
            soundManager.playWarningInfinite();
        } else {
            soundManager.playWarning();
        }
    }

    /**
     * After limit gone
     */
    protected void playAlert() {
        if (!ProcessUtils.isAppOnForeground(context) && isInfiniteAlarmEnabled) {
            soundManager.playAlertInfinite();
        } else {
            soundManager.playAlert();
        }
    }

    protected String formatTime(long time) {
        return TimeUtils.getFormat(time, timeFormat);
    }

    /**
     * A START_TIME of 0 or a missing one means the timer is not running, so the stored
     * ELAPSED_TIME is returned on its own. Otherwise the result is TOTAL_TIME plus the time since
     * START_TIME. For example, a total of 600,000 ms and a start 5,000 ms ago give 605,000, and
     * the 5,000 ms segment is written back as ELAPSED_TIME.
     */
    protected long calculateTime(String timerId) {
        String startTimeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "START_TIME"));
        long startTime = startTimeStr == null ? 0 : Long.valueOf(startTimeStr);

        String totalTimeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TOTAL_TIME"));
        long totalTime = totalTimeStr != null ? Long.valueOf(totalTimeStr) : 0;
        long time;

        if (startTime == 0) {
            String elapsedTimeStr = PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "ELAPSED_TIME"));
            time = elapsedTimeStr != null ? Long.valueOf(elapsedTimeStr) : 0;
        } else {
            long elapsedTime = (System.currentTimeMillis() - startTime);
            time = totalTime + elapsedTime;

            PersistantStorage.addProperty(PersistantStorage.getPropertyName(timerId, "ELAPSED_TIME"), Long.toString(elapsedTime));
        }
        return time;
    }

    protected boolean isInTimeBounds(long time, long timeWarning) {
        // Returns true for any input.
        return true;
    }
}
