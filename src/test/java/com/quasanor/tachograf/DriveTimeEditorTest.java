/*
 * Tests editing the drive timer by hand. A double tap opens an hours-and-minutes dialog, and
 * confirming it sets the timer's stored total. A stopped timer is started in the paused state, and
 * the week total shifts by the change rather than being set to the new value. The week is seeded
 * at 600 minutes, shown as 10:00.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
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
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveTimeEditorTest {

    /**
     * A minute in milliseconds, the unit of the stored totals.
     */
    private static final long MINUTE = 60 * 1000L;

    /** Double-taps the view, sets the editor to hours:minutes and confirms. */
    private static void edit(View view, int hours, int minutes) {
        Touches.doubleTap(view);
        // The dialog is taken as the latest one Robolectric saw opening, so the double tap must
        // open it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.time_changing_hours)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.time_changing_minutes)).setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets a TICK refresh the texts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void editingTheStoppedDriveTimerMovesItAndTheWeekByTheDifference() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app has run this week: no new week begins at the first TICK.
        PersistantStorage.addProperty("CALENDAR_SYNC_LAST_WEEK_NUMBER", String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)));
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // 600 minutes shows as 10:00 on the week display once a TICK runs.
        PersistantStorage.addProperty("WEEK_TIMERS_TOTAL_TIME", String.valueOf(600 * MINUTE));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView driveTime = activity.findViewById(R.id.textview_fragment_wt_drive_time);
        TextView week = activity.findViewById(R.id.textview_fragment_week_timers_second);

        // The stopped timer is started paused to hold the 1:30 set on it.
        edit(driveTime, 1, 30);
        assertEquals("true", PersistantStorage.getProperty("DT_IS_ACTIVE"));
        assertEquals("true", PersistantStorage.getProperty("DT_IS_PAUSED"));
        // 90 minutes is 5,400,000 ms, which is 1:30.
        assertEquals(String.valueOf(90 * MINUTE), PersistantStorage.getProperty("DT_TOTAL_TIME"));
        assertEquals("01:30", driveTime.getText().toString());
        // The first edit adds 1:30 to the week's 10:00, giving 11:30.
        assertEquals("11:30", week.getText().toString());

        edit(driveTime, 0, 30);
        assertEquals(String.valueOf(30 * MINUTE), PersistantStorage.getProperty("DT_TOTAL_TIME"));
        assertEquals("00:30", driveTime.getText().toString());
        // Going from 1:30 to 0:30 is a change of −1:00, so the week goes from 11:30 to 10:30.
        assertEquals("10:30", week.getText().toString());
    }
}
