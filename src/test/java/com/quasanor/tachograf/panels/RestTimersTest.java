/*
 * Drives the weekly rest, six-day, short break and Tachoshim panels of a started driver screen
 * through taps and simulated elapsed time, then checks stored keys, texts, bar progress,
 * visibility and blinking. Each test presses buttons with Touches, jumps a timer with runTo, and
 * reads results through the helpers of Panels. runTo backdates the stored start so the reloaded
 * panel shows the requested time plus 30 s. Because of those extra 30 s, countdowns read one
 * minute under the round difference: 24 h minus 12 h 0 min 30 s gives 11:59. After a long press
 * the tests expect the timer's active key to be gone, so it reads back as null rather than
 * "false".
 */
package com.quasanor.tachograf.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.Touches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weekly rest (WB), six-day (IWB), short break (SB) and Tachoshim panels. */
@RunWith(RobolectricTestRunner.class)
public class RestTimersTest extends Panels {
    /**
     * Fragment container ids; Panels.in looks each panel's views up beneath these.
     */
    private static final int WB = R.id.fragmentWB, IWB = R.id.fragmentIWB, SB = R.id.fragmentSB;

    @Test
    public void wbPassesTwentyFourHoursThenRemindsUntilFortyFiveAndAlerts() {
        start();
        View button = in(WB, R.id.wb_button);
        Touches.shortPress(button);
        assertEquals("true", get("WB_IS_ACTIVE"));
        // The start moves back 12 h 30 s, so 24 h minus 12:00:30 leaves 11:59:30, shown as 11:59,
        // and the 45 h reminder is still hidden.
        runTo("WB", 12 * HOUR);
        assertEquals("11:59", text(WB, R.id.wb_text24));
        assertFalse(shown(WB, R.id.wb_layout_reminder));

        runTo("WB", 30 * HOUR + 30 * MIN);
        assertEquals("00:00", text(WB, R.id.wb_text24));
        assertEquals(100, progress(WB, R.id.wb_progressbar24));
        // The 45 h bar counts only the part past 24 h over the remaining 21 h: 6 h 30 min 30 s of
        // 21 h is about 31 %.
        assertEquals(31, progress(WB, R.id.wb_progressbar45));
        assertTrue(shown(WB, R.id.wb_layout_reminder));
        // The reminder shows the time left to 45 h: 45 h minus 30:30:30 is 14:29:30.
        assertEquals("14:29", text(WB, R.id.wb_button_reminder));

        runTo("WB", 45 * HOUR + 15 * MIN);
        assertFalse(shown(WB, R.id.wb_layout_reminder));
        assertTrue(shown(WB, R.id.wb_layout_alert));
        // The WB alert shows the whole elapsed time, 45:15, not the overrun past 45 h.
        assertEquals("45:15", text(WB, R.id.wb_button_alert));

        // After a reset the 45 h button starts a one-bar run.
        Touches.longPress(button);
        assertNull(get("WB_IS_ACTIVE"));
        Touches.shortPress(in(WB, R.id.wb_button45));
        assertEquals("true", get("WB_TIME45_MODE"));
        // 45 h mode hides the 24 h section and shows its own total text instead.
        assertFalse(shown(WB, R.id.wb_layout_24));
        assertTrue(shown(WB, R.id.total_time_text45));
    }

    @Test
    public void iwbWarnsThenAlertsAtSixDaysMakingWbBlinkUntilReset() {
        DriverActivity activity = start();
        View wb = in(WB, R.id.wb_button);
        View toggle = activity.findViewById(R.id.layout_activity_driver_toggle_iwb);
        TextView toggleText = activity.findViewById(R.id.textview_layout_toggle_iwb);
        Touches.shortPress(in(IWB, R.id.iwb_button));
        assertEquals("true", get("IWT_IS_ACTIVE"));

        runTo("IWT", 100 * HOUR);
        assertEquals("100:00", text(IWB, R.id.total_time_text));
        // The toggle strip counts down to 144 h: 144 h minus 100:00:30 is 43:59:30.
        assertEquals("43:59", toggleText.getText().toString());
        assertFalse(shown(IWB, R.id.iwb_layout_warning));
        assertFalse(blinking(wb));

        // With 14 min 30 s left the warning image blinks, and the weekly rest button on the other
        // panel starts blinking too.
        runTo("IWT", 143 * HOUR + 45 * MIN);
        assertTrue(shown(IWB, R.id.iwb_layout_warning));
        assertTrue(blinking(in(IWB, R.id.iwb_image_warning)));
        assertEquals("00:14", toggleText.getText().toString());
        assertTrue(blinking(wb));

        runTo("IWT", 144 * HOUR + 15 * MIN);
        assertFalse(shown(IWB, R.id.iwb_layout_warning));
        assertTrue(shown(IWB, R.id.iwb_layout_alert));
        // Past 144 h both the alert and the strip show the overrun, 15 min 30 s as 00:15, and the
        // strip takes the red animated background.
        assertEquals("00:15", text(IWB, R.id.iwb_button_alert));
        assertEquals("00:15", toggleText.getText().toString());
        assertEquals(R.drawable.alert_red_animation, background(toggle));
        assertTrue(blinking(toggle));

        Touches.longPress(in(IWB, R.id.iwb_button));
        assertNull(get("IWT_IS_ACTIVE"));
        assertFalse(blinking(wb));
        // The reset stops the WB blinking and puts the strip back to a full 144:00 on its blue
        // background.
        assertEquals("144:00", toggleText.getText().toString());
        assertEquals(R.drawable.indicator_toggle_blue, background(toggle));
    }

    @Test
    public void iwbToggleStripCollapsesAndExpandsThePanel() {
        DriverActivity activity = start();
        View toggle = activity.findViewById(R.id.layout_activity_driver_toggle_iwb);
        View panel = activity.findViewById(R.id.layout_iwb);
        View arrow = activity.findViewById(R.id.imageview_activity_driver_layout_toggle_left);
        assertEquals("144:00", ((TextView) activity.findViewById(R.id.textview_layout_toggle_iwb)).getText().toString());

        // Each hold on the strip, followed by a second of looper time for it to finish, toggles
        // the panel: the first collapses it to height 0 and turns the arrow 180 degrees, the
        // second restores the dimension height and 0 degrees.
        Touches.holdOnLooper(toggle, 50);
        idle(1);
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals(180f, arrow.getRotation(), 0);

        Touches.holdOnLooper(toggle, 50);
        idle(1);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.height_activity_driver_layout_iwb),
                panel.getLayoutParams().height);
        assertEquals(0f, arrow.getRotation(), 0);
    }

    @Test
    public void sbFullBreakAlertsPastFortyFiveMinutesAndLongPressStops() {
        start();
        View button = in(SB, R.id.sb_button);
        Touches.shortPress(button);
        assertEquals("true", get("SB_IS_ACTIVE"));
        assertTrue(DriverActivity.isSBTimerActive);

        runTo("SB", 20 * MIN);
        assertEquals("00:20", text(SB, R.id.total_time_text));
        assertEquals("00:00", text(SB, R.id.sb_text15));
        // The 45 min bar measures the part past the first 15 min over 30 min: 5 min 30 s of 30 min
        // is 18 %, while the 15 min countdown already reads 00:00.
        assertEquals(18, progress(SB, R.id.sb_progressbar45));
        assertEquals("45 min", text(SB, R.id.sb_button45));
        assertFalse(shown(SB, R.id.sb_layout_alert));

        runTo("SB", 46 * MIN);
        assertTrue(shown(SB, R.id.sb_layout_alert));
        // The alert shows the whole elapsed break, 46 min 30 s as 00:46.
        assertEquals("00:46", text(SB, R.id.sb_button_alert));

        Touches.longPress(button);
        assertNull(get("SB_IS_ACTIVE"));
        assertFalse(shown(SB, R.id.sb_layout_alert));
        assertEquals("00:00", text(SB, R.id.total_time_text));
    }

    @Test
    public void sbSplitBreakKeepsFifteenMinutesThenCountsThirty() {
        start();
        View button = in(SB, R.id.sb_button);
        Touches.shortPress(button);
        runTo("SB", 20 * MIN);

        // Stopped between 15 and 45 min: 15 min are kept and the timer waits for the second part.
        Touches.shortPress(button);
        assertEquals("true", get("SB_TIME30_MODE"));
        assertEquals("true", get("SB_IS_PAUSED"));
        // Exactly 15 min are kept, not the 20 min 30 s that ran.
        assertEquals(String.valueOf(15 * MIN), get("SB_TOTAL_TIME"));
        assertEquals("30 min", text(SB, R.id.sb_button45));

        Touches.shortPress(button);
        assertEquals("false", get("SB_IS_PAUSED"));
        // moveStart subtracts the folded 15 min, so the start sits 30 min 30 s back and the alert
        // reads 00:30.
        runTo("SB", 45 * MIN);
        assertTrue(shown(SB, R.id.sb_layout_alert));
        assertEquals("00:30", text(SB, R.id.sb_button_alert));
    }

    @Test
    public void sbStoppedBeforeFifteenMinutesDiscardsTheBreak() {
        start();
        View button = in(SB, R.id.sb_button);
        Touches.shortPress(button);
        runTo("SB", 10 * MIN);
        assertEquals("00:10", text(SB, R.id.total_time_text));

        Touches.shortPress(button);
        assertNull(get("SB_IS_ACTIVE"));
        // Under 15 min the break is thrown away: the active and total keys are removed and the
        // static flag drops.
        assertNull(get("SB_TOTAL_TIME"));
        assertFalse(DriverActivity.isSBTimerActive);
        assertEquals("00:00", text(SB, R.id.total_time_text));
    }

    @Test
    public void tachoshimCountsDownTwentyFourHoursRestartsAndStops() {
        DriverActivity activity = start();
        View tile = activity.findViewById(R.id.fragmentTachoshim);
        int timer = R.id.text_view_fragment_tachoshim_timer;
        // The tile's background resource reflects its state: black when idle, green while running,
        // a red animation near the end.
        assertEquals(R.drawable.indicators_black, background(tile));

        Touches.shortPress(tile);
        // One looper second lets a TICK draw the countdown, 24 h less about a second, as 23:59.
        idle(1);
        assertEquals("true", get("TS_IS_ACTIVE"));
        assertEquals("23:59", text(R.id.fragmentTachoshim, timer));
        assertEquals(R.drawable.indicators_green, background(tile));

        // 24 h minus 23:45:30 leaves 14:30, shown as 00:14, and the tile switches to the blinking
        // red animation.
        runTo("TS", 23 * HOUR + 45 * MIN);
        assertEquals("00:14", text(R.id.fragmentTachoshim, timer));
        assertEquals(R.drawable.alert_wt_red_animation, background(tile));
        assertTrue(blinking(tile));

        // A short press while running starts a fresh 24 h count instead of pausing.
        Touches.shortPress(tile);
        idle(1);
        assertEquals("23:59", text(R.id.fragmentTachoshim, timer));
        assertEquals(R.drawable.indicators_green, background(tile));

        Touches.longPress(tile);
        assertNull(get("TS_IS_ACTIVE"));
        // A stopped tile shows no timer text at all.
        assertEquals("", text(R.id.fragmentTachoshim, timer));
        assertEquals(R.drawable.indicators_black, background(tile));
    }
}
