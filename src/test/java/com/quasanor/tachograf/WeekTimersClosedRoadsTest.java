/*
 * Starts the driver screen with permissions granted and two looper seconds run. It then checks the
 * week panel, the closed-roads button and the lower clamp of the WT time editor. Values go
 * straight into PersistantStorage under the keys the timers read. The looper is then run so the
 * panels' next refresh shows them.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quasanor.tachograf.util.PersistantStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeekTimersClosedRoadsTest {

    /**
     * Stored timer times are in milliseconds, so this is one hour in those units.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private DriverActivity startDriverActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // Two seconds of looper time let the screen's delayed work run before the caller looks at
        // views.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void weekTimersPanelAndClosedRoadsButtonShowAndWork() {
        DriverActivity activity = startDriverActivity();

        // The week panel shows this week's drive time and the time left of the 90 h limit.
        TextView currentWeek = activity.findViewById(R.id.textview_fragment_week_timers_second);
        TextView indicator = activity.findViewById(R.id.textview_fragment_week_timers_indicator);
        assertTrue(currentWeek.isShown());
        // 20 h of drive time is stored while the screen runs. Two more looper seconds let the
        // panel show it.
        PersistantStorage.addProperty("DT_ELAPSED_TIME", String.valueOf(20 * HOUR));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("20:00", currentWeek.getText().toString());
        // 36:00 is 56 h less this week's 20 h, the same cap that gives 56:00 when both weeks are
        // zero in CalendarWeekTest.
        assertEquals("36:00", indicator.getText().toString());

        View closedRoads = activity.findViewById(R.id.iwb_button_closed_roads);
        assertTrue(closedRoads.isShown());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        closedRoads.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClosedRoadsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void editingTimeDownPastTheTotalClampsAtZero() {
        // WT has run 10 min before its current run, which started 5 min ago: 15 min are shown.
        long now = System.currentTimeMillis();
        PersistantStorage.addProperty("WT_SYNC_IS_ACTIVE", "true");
        PersistantStorage.addProperty("WT_SYNC_IS_PAUSED", "false");
        PersistantStorage.addProperty("WT_SYNC_START_TIME", String.valueOf(now - 5 * 60 * 1000));
        // Start 5 min back plus a 10 min total: the editor is expected to open at 15 min.
        PersistantStorage.addProperty("WT_SYNC_TOTAL_TIME", String.valueOf(10 * 60 * 1000));
        DriverActivity activity = startDriverActivity();

        View button = activity.findViewById(R.id.wt_button);
        // Event times come from the looper's uptime clock, the clock the view's touch handling is
        // driven by here.
        long t = SystemClock.uptimeMillis();
        // A double tap: {down time, event time, action}, in ms after t.
        int[][] taps = {{0, 0, MotionEvent.ACTION_DOWN}, {0, 50, MotionEvent.ACTION_UP},
                {150, 150, MotionEvent.ACTION_DOWN}, {150, 200, MotionEvent.ACTION_UP}};
        for (int[] tap : taps) {
            // All four events are sent at (10, 10) in the view's coordinates, with no looper
            // idling in between. The second press comes 100 ms after the first lift.
            button.dispatchTouchEvent(MotionEvent.obtain(t + tap[0], t + tap[1], tap[2], 10, 10, 0));
        }
        // The double tap is expected to have opened the time dialog as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker minutes = dialog.findViewById(R.id.time_changing_minutes);
        assertEquals(15, minutes.getValue());
        // Setting minutes to 0 asks for 15 min to be taken off, 5 min more than the stored 10 min
        // total.
        minutes.setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // 15 min taken from a 10 min total leaves 0, not minus 5 min.
        assertEquals("0", PersistantStorage.getProperty("WT_SYNC_TOTAL_TIME"));
        assertFalse(dialog.isShowing());
    }
}
