/*
 * Tests the extension calendar and the week timers panels on a running driver screen, through
 * helpers inherited from Panels. Tests put values into storage before start or between looper
 * runs, long-press calendar controls on the looper's clock, and read back stored strings,
 * selection states and shown views. THIS_WEEK and OTHER_WEEK let a test make the stored week
 * number match or differ from the current calendar week. That difference decides whether a new
 * week begins, moving this week's time into last week and clearing extensions.
 */
package com.quasanor.tachograf.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.Touches;
import com.quasanor.tachograf.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The extension calendar and the week timers panels. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWeekTest extends Panels {
    /**
     * The fragment container ids passed to the in and shown helpers.
     */
    private static final int CAL = R.id.fragmentCalendar, WT = R.id.fragmentWT;
    /**
     * Computed once when the class loads, using the week numbering of the default Calendar.
     */
    private static final int THIS_WEEK = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
    /** A stored week number that is not this week's: the week before, or week 2 in week 1. */
    private static final int OTHER_WEEK = THIS_WEEK == 1 ? 2 : THIS_WEEK - 1;

    private boolean selected(int id) {
        return in(CAL, id).isSelected();
    }

    private void longPress(int id) {
        // A 700 ms hold on the looper's clock is what each calendar long press uses. No real time
        // is slept.
        Touches.holdOnLooper(in(CAL, id), 700);
    }

    private String week(int id) {
        // Looks the view up on the whole screen rather than within one fragment.
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void threePairsSendTheThirteenHourOnlyModeToWt() {
        start();
        // Long-pressing 15_1 also selects 9_1 and stores the first pair. Pressing 9_2 selects 15_2
        // in the same way.
        longPress(R.id.calendar_button_15_1);
        assertTrue(selected(R.id.calendar_button_9_1));
        assertEquals("true", get("CALENDAR_SYNC_FIRST_PAIR"));
        longPress(R.id.calendar_button_9_2);
        assertTrue(selected(R.id.calendar_button_15_2));
        // With two pairs, WT still shows its 15 h layout.
        assertTrue(shown(WT, R.id.wt_layout_15));

        // The third pair stores the 13-hour-only mode, and WT hides its 15 h layout.
        longPress(R.id.calendar_button_15_3);
        assertEquals("true", get("WT_TIME13_MODE_ONLY"));
        assertFalse(shown(WT, R.id.wt_layout_15));

        // WT starts in 13 h mode and a reset keeps it.
        View wt = in(WT, R.id.wt_button);
        // The short press (1.5 s) starts WT. The long press (3.3 s) resets it, and WT comes back
        // in 13 h mode.
        Touches.shortPress(wt);
        assertEquals("true", get("WT_SYNC_IS_ACTIVE"));
        Touches.longPress(wt);
        assertEquals("true", get("WT_TIME13_MODE"));
        assertFalse(shown(WT, R.id.wt_layout_15));

        // Releasing the first pair through 9_1 unselects 15_1, ends the 13-hour-only mode and
        // brings back the 15 h layout.
        longPress(R.id.calendar_button_9_1);
        assertFalse(selected(R.id.calendar_button_15_1));
        assertEquals("false", get("WT_TIME13_MODE_ONLY"));
        assertTrue(shown(WT, R.id.wt_layout_15));
    }

    @Test
    public void bothTenHourExtensionsUsedSetTheNineHourDriveLimit() {
        start();
        // One 10 h extension leaves DT_TIME_9_MODE false. The second sets it true.
        longPress(R.id.calendar_button_10_1);
        assertTrue(selected(R.id.calendar_button_10_1));
        assertEquals("false", get("DT_TIME_9_MODE"));
        longPress(R.id.calendar_button_10_2);
        assertEquals("true", get("DT_TIME_9_MODE"));

        // Within the same week the ticks keep them.
        idle(2);
        assertTrue(selected(R.id.calendar_button_10_2));
        // A second long press on 10_2 unselects it and turns the 9 h mode off again.
        longPress(R.id.calendar_button_10_2);
        assertFalse(selected(R.id.calendar_button_10_2));
        assertEquals("false", get("DT_TIME_9_MODE"));
    }

    @Test
    public void extensionsAreClearedWhenANewWeekBegins() {
        // Both extensions and the 9 h mode are stored under a previous week number.
        put("CALENDAR_SYNC_FIRST_ROUND_10", true);
        put("CALENDAR_SYNC_SECOND_ROUND_10", true);
        put("CALENDAR_SYNC_LAST_WEEK_NUMBER", OTHER_WEEK);
        put("DT_TIME_9_MODE", true);
        start();
        // Starting in a different week clears both extensions, stores this week's number and turns
        // the 9 h mode off.
        assertFalse(selected(R.id.calendar_button_10_1));
        assertFalse(selected(R.id.calendar_button_10_2));
        assertEquals("false", get("CALENDAR_SYNC_SECOND_ROUND_10"));
        assertEquals(String.valueOf(THIS_WEEK), get("CALENDAR_SYNC_LAST_WEEK_NUMBER"));
        assertEquals("false", get("DT_TIME_9_MODE"));
    }

    @Test
    public void toggles24And45ExcludeEachOtherAndClearThePairs() {
        start();
        // 45 is selected by default. 15_2 is long-pressed so that the switch has a pair to clear.
        assertTrue(selected(R.id.calendar_toggle_45));
        assertFalse(selected(R.id.calendar_toggle_24));
        longPress(R.id.calendar_button_15_2);

        // Selecting 24 unselects 45 and clears the selected pair, both on screen and in storage.
        longPress(R.id.calendar_toggle_24);
        assertTrue(selected(R.id.calendar_toggle_24));
        assertFalse(selected(R.id.calendar_toggle_45));
        assertFalse(selected(R.id.calendar_button_15_2));
        assertEquals("false", get("CALENDAR_SYNC_SECOND_PAIR"));

        longPress(R.id.calendar_toggle_45);
        assertTrue(selected(R.id.calendar_toggle_45));
        assertFalse(selected(R.id.calendar_toggle_24));
    }

    @Test
    public void soundSwitchTogglesOnlyWhenHeldASecond() {
        start();
        ImageView sound = (ImageView) in(CAL, R.id.sound_image_view);
        // A 500 ms hold leaves the sound on.
        Touches.holdOnLooper(sound, 500);
        assertEquals("false", get("PREFERENCE_IS_SOUND_DISABLED"));

        // A 1100 ms hold toggles the stored setting and DriverActivity's static flag, and swaps
        // the icon.
        Touches.holdOnLooper(sound, 1100);
        assertEquals("true", get("PREFERENCE_IS_SOUND_DISABLED"));
        assertTrue(DriverActivity.isSoundDisabled);
        // getCreatedFromResId gives the drawable resource that the icon was set from.
        assertEquals(R.drawable.ic_alarm_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

        Touches.holdOnLooper(sound, 1100);
        assertFalse(DriverActivity.isSoundDisabled);
        assertEquals(R.drawable.ic_alarm_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsIconOpensSettingsOnLongPress() {
        DriverActivity activity = start();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        longPress(R.id.settings_image_view);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void weekFollowsTheDriveTimerAndKeepsItsTimeWhileDrivingPauses() {
        start();
        View wt = in(WT, R.id.wt_button);
        Touches.shortPress(wt);
        // The drive timer rereads its start on each TICK.
        moveStart("DT", 20 * HOUR);
        // One looper second lets a tick show the moved start as 20 h this week.
        idle(1);
        assertEquals("20:00", week(R.id.textview_fragment_week_timers_second));

        // Paused, the drive timer's run is folded into the week's total.
        Touches.shortPress(wt);
        idle(1);
        assertEquals("20:00", week(R.id.textview_fragment_week_timers_second));
        // At least 20 h, since the folded run also counts the seconds spent pressing and idling.
        assertTrue(Long.parseLong(get("WEEK_TIMERS_TOTAL_TIME")) >= 20 * HOUR);

        Touches.shortPress(wt);
        moveStart("DT", 23 * HOUR);
        idle(1);
        // 23:00 is shown, and 32:59 rather than 33:00 is left of 56 h, because the run is a few
        // seconds over 23 h.
        assertEquals("23:00", week(R.id.textview_fragment_week_timers_second));
        assertEquals("32:59", week(R.id.textview_fragment_week_timers_indicator));
    }

    @Test
    public void ninetyHourIndicatorWarnsUnderAnHourAndAlertsPastTheLimit() {
        // Keeps the stored weeks: 40 h last week and 10 h this week.
        put("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET", false);
        put("WEEK_TIMERS_TIME_LAST_WEEK", 40 * HOUR);
        put("WEEK_TIMERS_TOTAL_TIME", 10 * HOUR);
        // The app has run this week: no new week begins at the first TICK.
        put("CALENDAR_SYNC_LAST_WEEK_NUMBER", THIS_WEEK);
        DriverActivity activity = start();
        View indicator = activity.findViewById(R.id.textview_fragment_week_timers_indicator);
        assertEquals("40:00", week(R.id.textview_fragment_week_timers_first));
        // 90 h − 40 h − 10 h = 40 h, below 56 h − 10 h = 46 h, so 40:00 is shown on green.
        assertEquals("40:00", week(R.id.textview_fragment_week_timers_indicator));
        assertEquals(R.drawable.indicators_green, background(indicator));

        // 49.5 h this week leaves 90 − 40 − 49.5 = 0.5 h. Under an hour, the indicator blinks
        // yellow.
        put("WEEK_TIMERS_TOTAL_TIME", 49 * HOUR + 30 * MIN);
        idle(1);
        assertEquals("00:30", week(R.id.textview_fragment_week_timers_indicator));
        assertEquals(R.drawable.warning_yellow_animation, background(indicator));
        assertTrue(blinking(indicator));

        // 51 h is past the 50 h left. The indicator stops at 00:00 and blinks red.
        put("WEEK_TIMERS_TOTAL_TIME", 51 * HOUR);
        idle(1);
        assertEquals("00:00", week(R.id.textview_fragment_week_timers_indicator));
        assertEquals(R.drawable.alert_wt_red_animation, background(indicator));
        assertTrue(blinking(indicator));
    }

    @Test
    public void newWeekMovesThisWeekIntoLastWeek() {
        put("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET", false);
        put("WEEK_TIMERS_TOTAL_TIME", 40 * HOUR);
        put("CALENDAR_SYNC_LAST_WEEK_NUMBER", OTHER_WEEK);
        // Built directly instead of through start, so the panel is read before any looper time
        // passes and still shows 40 h as this week.
        screen = Robolectric.buildActivity(DriverActivity.class).setup();
        assertEquals("40:00", week(R.id.textview_fragment_week_timers_second));
        idle(1);
        // After one tick in a new week, the 40 h move to last week and this week restarts at zero.
        assertEquals("40:00", week(R.id.textview_fragment_week_timers_first));
        assertEquals("00:00", week(R.id.textview_fragment_week_timers_second));
        // 90 h less last week's 40 h (no longer this week's 40 h plus 34 h).
        assertEquals("50:00", week(R.id.textview_fragment_week_timers_indicator));
    }

    @Test
    public void newWeekWithTheDriveTimerRunningStartsThisWeekAtZero() {
        put("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET", false);
        // Both reset flags are false, so start does not zero the stored times.
        put("REFERENCE_DRIVE_TIMER_NEED_RESET", false);
        start();
        Touches.shortPress(in(WT, R.id.wt_button));
        // The drive timer's start is moved 2 h 15 min back, which the next tick shows as 02:15.
        moveStart("DT", 2 * HOUR + 15 * MIN);
        idle(1);
        assertEquals("02:15", week(R.id.textview_fragment_week_timers_second));

        // The screen is built again in a new week.
        put("CALENDAR_SYNC_LAST_WEEK_NUMBER", OTHER_WEEK);
        // The activity is rebuilt with the other week stored, and three looper seconds run its
        // ticks. The 2:15 moves to last week while this week starts at zero.
        screen.recreate();
        idle(3);
        assertEquals("02:15", week(R.id.textview_fragment_week_timers_first));
        assertEquals("00:00", week(R.id.textview_fragment_week_timers_second));
    }

    @Test
    public void pendingResetAtTheFirstStartZeroesBothWeeks() {
        put("WEEK_TIMERS_TIME_LAST_WEEK", 10 * HOUR);
        put("WEEK_TIMERS_TOTAL_TIME", 20 * HOUR);
        // No reset flag is stored, so the first start zeroes both weeks and stores false.
        start();
        assertEquals("00:00", week(R.id.textview_fragment_week_timers_first));
        assertEquals("00:00", week(R.id.textview_fragment_week_timers_second));
        // With both weeks at zero, the indicator shows 56:00, the lower of 56 h and 90 h.
        assertEquals("56:00", week(R.id.textview_fragment_week_timers_indicator));
        assertEquals("false", get("PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET"));
    }
}
