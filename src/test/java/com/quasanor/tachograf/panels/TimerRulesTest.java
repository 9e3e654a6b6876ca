/*
 * Checks, without a driver screen, the time formatting of TimeUtils, the pause and reset
 * bookkeeping of a TimerFragment, and the key handling and licence defaults of PersistantStorage.
 * Probe, a minimal TimerFragment subclass, writes its state under PROBE_ keys. The get helper
 * reads those keys back, so each step can be checked against storage.
 */
package com.quasanor.tachograf.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasanor.tachograf.fragment.base.TimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the panels: time formats, a timer's pause folding and equality, the storage. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {
    private static final long SEC = 1000, MIN = 60 * SEC, HOUR = 60 * MIN;

    /** A bare timer, its state kept under "PROBE_*". */
    public static class Probe extends TimerFragment {
        public Probe() {
            // Setting the id here makes every key the base class writes carry the PROBE prefix.
            setTimerId("PROBE");
        }

        /**
         * Each override only calls the superclass, giving the tests direct public calls into the
         * timer logic.
         */
        @Override public void setActive(Boolean active) { super.setActive(active); }
        @Override public void setPaused(Boolean paused) { super.setPaused(paused); }
        @Override public void setElapsedTime(long time) { super.setElapsedTime(time); }
        @Override public void setTotalTime(long time) { super.setTotalTime(time); }
        @Override public boolean isEqualsTimeMillis(long a, long b) { return super.isEqualsTimeMillis(a, b); }
    }

    private static String get(String key) {
        return PersistantStorage.getProperty("PROBE_" + key);
    }

    @Test
    public void formatsPadHoursAndMinutesOrMinutesAndSeconds() {
        assertEquals("00:00", TimeUtils.getFormat(0, "HH:mm"));
        // Seconds are cut, not rounded: 9 h 5 min 59 s gives 09:05; hours go past 24 without
        // wrapping, and negative times show 00:00.
        assertEquals("09:05", TimeUtils.getFormat(9 * HOUR + 5 * MIN + 59 * SEC, "HH:mm"));
        assertEquals("144:00", TimeUtils.getFormat(144 * HOUR, "HH:mm"));
        assertEquals("00:00", TimeUtils.getFormat(-5 * MIN, "HH:mm"));
        assertEquals("01:15", TimeUtils.getFormat(75 * SEC + 999, "mm:ss"));
        // In mm:ss the milliseconds are cut (75.999 s gives 01:15) and minutes go past 60 without
        // wrapping.
        assertEquals("61:05", TimeUtils.getFormat(61 * MIN + 5 * SEC, "mm:ss"));
        assertEquals("00:00", TimeUtils.getFormat(-1, "mm:ss"));
    }

    @Test
    public void pauseFoldsTheRunIntoTheTotalAndStartOrStopClearsIt() {
        Probe timer = new Probe();
        timer.setActive(true);
        assertEquals("true", get("IS_ACTIVE"));
        assertEquals("false", get("IS_PAUSED"));
        assertTrue(Long.parseLong(get("START_TIME")) > 0);

        timer.setTotalTime(5 * SEC);
        timer.setElapsedTime(3 * SEC);
        // Pausing folds the run into the total: 5 s total plus 3 s elapsed becomes 8000 ms, and
        // elapsed returns to 0.
        timer.setPaused(true);
        assertEquals("8000", get("TOTAL_TIME"));
        assertEquals("0", get("ELAPSED_TIME"));

        long beforeResume = System.currentTimeMillis();
        // Resuming keeps the folded total and sets a fresh start no earlier than the moment before
        // the call.
        timer.setPaused(false);
        assertEquals("8000", get("TOTAL_TIME"));
        assertTrue(Long.parseLong(get("START_TIME")) >= beforeResume);

        timer.setElapsedTime(2 * SEC);
        // Stopping zeroes total, elapsed and start even with 2 s still unfolded, and stores both
        // flags as "false" rather than removing them.
        timer.setActive(false);
        assertEquals("0", get("TOTAL_TIME"));
        assertEquals("0", get("ELAPSED_TIME"));
        assertEquals("0", get("START_TIME"));
        assertEquals("false", get("IS_ACTIVE"));
        assertEquals("false", get("IS_PAUSED"));
    }

    @Test
    public void timesUnderASecondApartAreEqualEitherWay() {
        Probe timer = new Probe();
        // The check is symmetric and holds for any gap under 1000 ms; exactly 1000 ms apart counts
        // as different.
        assertTrue(timer.isEqualsTimeMillis(1000, 1000));
        assertTrue(timer.isEqualsTimeMillis(1000, 1999));
        assertTrue(timer.isEqualsTimeMillis(1999, 1000));
        assertFalse(timer.isEqualsTimeMillis(1000, 2000));
        assertFalse(timer.isEqualsTimeMillis(2000, 1000));
    }

    @Test
    public void storageJoinsNamesAndHasItsDefaults() {
        // Name parts are joined with underscores; a single part is returned as is.
        assertEquals("WT_SYNC_START_TIME", PersistantStorage.getPropertyName("WT_SYNC", "START_TIME"));
        assertEquals("DT", PersistantStorage.getPropertyName("DT"));
        assertEquals("", PersistantStorage.getPropertyName());

        assertNull(PersistantStorage.getProperty("NEVER_STORED"));
        PersistantStorage.addProperty("STORED", "1");
        assertEquals("1", PersistantStorage.getProperty("STORED"));
        PersistantStorage.removeProperty("STORED");
        assertNull(PersistantStorage.getProperty("STORED"));

        // Licence times are in seconds: a warning 3 days and an end 28 days after the start.
        assertEquals(3 * 24 * 3600L, (long) PersistantStorage.getWarningTime());
        assertEquals(28 * 24 * 3600L, (long) PersistantStorage.getEndTime());
        assertFalse(PersistantStorage.isLicense());
        // With no licence present, the start time reads as the current time in seconds, checked
        // within 2 s.
        assertEquals(System.currentTimeMillis() / 1000, PersistantStorage.getStartTime(), 2);
    }
}
