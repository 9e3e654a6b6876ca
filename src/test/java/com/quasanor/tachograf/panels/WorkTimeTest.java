/*
 * Exercises the work time and daily break panels of a started driver screen. It covers start,
 * pause and reset on the main button, the 13 h and 15 h single-limit modes, the mixed mode that
 * counts toward both limits, and the DB 9 h and 11 h modes. Time jumps go through runTo on the
 * WT_SYNC and DB_SYNC timers, so each displayed time is the asked one plus 30 s and countdowns
 * read a minute under the round difference. The mixed test also shows the panels acting on each
 * other: nearing 15 h of work makes the DB button blink until it is touched.
 */
package com.quasanor.tachograf.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quasanor.tachograf.R;
import com.quasanor.tachograf.Touches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** The work time (WT) and daily break (DB) panels. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeTest extends Panels {
    private static final int WT = R.id.fragmentWT, DB = R.id.fragmentDB;

    @Test
    public void wtButtonStartsPausesAndResets() {
        start();
        View button = in(WT, R.id.wt_button);
        // A press that the system cancels runs nothing: only its tone sounded, and no beep follows.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        // Both events share one down time; the cancel ends the gesture without a release, and four
        // idle seconds give any delayed action time to fire.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        idle(4);
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        assertNull(get("WT_SYNC_IS_ACTIVE"));

        Touches.shortPress(button);
        assertEquals("true", get("WT_SYNC_IS_ACTIVE"));
        assertTrue(button.isSelected());
        // Mixed mode locks out the single-limit 13 h button until a reset.
        assertFalse(in(WT, R.id.wt_button13).isEnabled());

        // Mixed mode counts down to both limits.
        runTo("WT_SYNC", 2 * HOUR + 30 * MIN);
        assertEquals("02:30", text(WT, R.id.fragment_wt_text_total_time));
        // 13 h minus 2:30:30 is 10:29:30, and 15 h minus it is 12:29:30.
        assertEquals("10:29", text(WT, R.id.wt_text13));
        assertEquals("12:29", text(WT, R.id.wt_text15));
        // The end time depends on the wall clock, so only that it is filled while running is
        // checked.
        assertFalse(text(WT, R.id.textview_fragment_wt_end_time15).isEmpty());

        Touches.shortPress(button);
        assertEquals("true", get("WT_SYNC_IS_PAUSED"));
        assertFalse(button.isSelected());
        // The folded total includes the extra 30 s, so it is at least the requested time.
        assertTrue(Long.parseLong(get("WT_SYNC_TOTAL_TIME")) >= 2 * HOUR + 30 * MIN);
        idle(1);
        // After a TICK the end time clears, while the total stays frozen at 02:30.
        assertEquals("", text(WT, R.id.textview_fragment_wt_end_time15));
        assertEquals("02:30", text(WT, R.id.fragment_wt_text_total_time));

        Touches.longPress(button);
        assertNull(get("WT_SYNC_IS_ACTIVE"));
        assertEquals("00:00", text(WT, R.id.fragment_wt_text_total_time));
        assertTrue(in(WT, R.id.wt_button13).isEnabled());

        // A run started under the shared WT_SYNC keys (by the other WT panel) shows on the next TICK.
        put("WT_SYNC_IS_ACTIVE", true);
        put("WT_SYNC_IS_PAUSED", false);
        // moveStart subtracts whatever total the reset left, reading null as zero, so one idle
        // second shows 01:00.
        moveStart("WT_SYNC", HOUR);
        idle(1);
        assertEquals("01:00", text(WT, R.id.fragment_wt_text_total_time));
    }

    @Test
    public void thirteenHourButtonWarnsThenAlertsAndResetReturnsToMixed() {
        start();
        Touches.shortPress(in(WT, R.id.wt_button13));
        assertEquals("true", get("WT_SYNC_IS_ACTIVE"));
        // The 13 h button starts the same WT_SYNC timer, in a mode that hides the 15 h section.
        assertEquals("true", get("WT_TIME13_MODE"));
        assertFalse(shown(WT, R.id.wt_layout_15));

        runTo("WT_SYNC", 12 * HOUR + 45 * MIN);
        // 13 h minus 12:45:30 leaves 14:30, shown as 00:14, inside the warning range.
        assertEquals("00:14", text(WT, R.id.wt_text13));
        assertTrue(shown(WT, R.id.wt_layout_warning));
        assertTrue(blinking(in(WT, R.id.wt_image_warning)));

        runTo("WT_SYNC", 13 * HOUR + 15 * MIN);
        assertFalse(shown(WT, R.id.wt_layout_warning));
        assertTrue(shown(WT, R.id.wt_layout_alert));
        // Past the limit the WT alert shows the overrun, 15 min 30 s as 00:15, not the total.
        assertEquals("00:15", text(WT, R.id.wt_button_alert));
        assertTrue(blinking(in(WT, R.id.wt_button_alert)));

        Touches.longPress(in(WT, R.id.wt_button));
        // The reset stores the mode key as "false" rather than removing it, and brings back the 15
        // h section.
        assertEquals("false", get("WT_TIME13_MODE"));
        assertTrue(shown(WT, R.id.wt_layout_15));
        assertFalse(shown(WT, R.id.wt_layout_alert));
    }

    @Test
    public void fifteenHourButtonShowsOneBarAndItsOverrun() {
        start();
        Touches.shortPress(in(WT, R.id.wt_button15));
        assertEquals("true", get("WT_TIME15_MODE"));
        assertFalse(shown(WT, R.id.wt_layout_13));
        assertTrue(shown(WT, R.id.fragment_wt_text_total_time15));

        runTo("WT_SYNC", 15 * HOUR + 15 * MIN);
        // 15 h mode shows elapsed, remaining and overrun side by side: 15:15, 00:00 and 00:15.
        assertEquals("15:15", text(WT, R.id.fragment_wt_text_total_time15));
        assertEquals("00:00", text(WT, R.id.wt_text15));
        assertEquals("00:15", text(WT, R.id.wt_button_alert));
    }

    @Test
    public void mixedModeMovesToThe15hBarThenWarnsAndAlertsWhileDbBlinksUntilTouched() {
        start();
        View dbButton = in(DB, R.id.db_button);
        Touches.shortPress(in(WT, R.id.wt_button));

        runTo("WT_SYNC", 12 * HOUR + 30 * MIN);
        // 12:30:30 of 13 h is about 96 %; the 15 h bar is still empty and the 13 h button marks
        // the current limit.
        assertEquals(96, progress(WT, R.id.wt_progressbar13));
        assertEquals(0, progress(WT, R.id.wt_progressbar15));
        assertTrue(in(WT, R.id.wt_button13).isSelected());
        assertFalse(shown(WT, R.id.wt_layout_warning));

        runTo("WT_SYNC", 13 * HOUR + 30 * MIN);
        assertEquals("00:00", text(WT, R.id.wt_text13));
        assertEquals("01:29", text(WT, R.id.wt_text15));
        assertEquals(100, progress(WT, R.id.wt_progressbar13));
        // The 15 h bar covers only 13 h to 15 h: 30 min 30 s of 2 h gives 25 %; 15 h minus
        // 13:30:30 leaves 01:29, and selection moves to the 15 h button.
        assertEquals(25, progress(WT, R.id.wt_progressbar15));
        assertTrue(in(WT, R.id.wt_button15).isSelected());
        assertEquals("", text(WT, R.id.textview_fragment_wt_end_time13));
        assertFalse(blinking(dbButton));

        // Under 30 min to 15 h: WT warns and the DB button starts blinking.
        runTo("WT_SYNC", 14 * HOUR + 45 * MIN);
        assertTrue(shown(WT, R.id.wt_layout_warning));
        // The 13 h countdown turns invisible, keeping its space, while the warning shows.
        assertEquals(View.INVISIBLE, in(WT, R.id.wt_text13).getVisibility());
        assertTrue(blinking(dbButton));

        // A touch stops the blinking (and starts DB); the alert past 15 h doesn't restart it.
        Touches.shortPress(dbButton);
        assertFalse(blinking(dbButton));
        // The cancel is kept as a stored key; the runTo that follows reloads the screen and the
        // button still does not blink.
        assertEquals("true", get("DB_IS_BUTTON_ANIMATION_CANCELLED"));
        assertEquals("true", get("DB_SYNC_IS_ACTIVE"));
        runTo("WT_SYNC", 15 * HOUR + 15 * MIN);
        assertTrue(shown(WT, R.id.wt_layout_alert));
        assertFalse(shown(WT, R.id.wt_layout_warning));
        assertEquals("00:15", text(WT, R.id.wt_button_alert));
        assertFalse(blinking(dbButton));
    }

    @Test
    public void dbNineAndElevenHourButtons() {
        start();
        Touches.shortPress(in(DB, R.id.db_button9));
        assertEquals("true", get("DB_TIME9_MODE"));
        // 9 h mode hides the 11 h section.
        assertFalse(shown(DB, R.id.db_layout_11));
        runTo("DB_SYNC", 9 * HOUR + 15 * MIN);
        assertEquals("00:00", text(DB, R.id.db_text9));
        assertTrue(shown(DB, R.id.db_layout_alert));
        // The DB alert shows the whole elapsed time, 09:15, while the 9 h countdown rests at
        // 00:00.
        assertEquals("09:15", text(DB, R.id.db_button_alert));

        Touches.longPress(in(DB, R.id.db_button));
        assertNull(get("DB_SYNC_IS_ACTIVE"));
        assertTrue(shown(DB, R.id.db_layout_11));
        assertFalse(shown(DB, R.id.db_layout_alert));

        Touches.shortPress(in(DB, R.id.db_button11));
        assertEquals("true", get("DB_TIME11_MODE"));
        assertFalse(shown(DB, R.id.db_layout_9));
        runTo("DB_SYNC", 10 * HOUR);
        assertEquals("10:00", text(DB, R.id.total_time_text11));
        // 11 h minus 10:00:30 is 59:30, shown as 00:59, with no alert before the limit.
        assertEquals("00:59", text(DB, R.id.db_text11));
        assertFalse(shown(DB, R.id.db_layout_alert));
    }
}
