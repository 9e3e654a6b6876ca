/*
 * Starts the driver screen under Robolectric and runs two seconds of main-looper time. It then
 * checks that each listed timer button, timer text, calendar button and country button layout
 * exists and is shown.
 */
package com.quasanor.tachograf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DriverActivityStartTest {

    @Test
    public void driverScreenShowsEveryPanel() {
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // Moves the looper's clock on by 2 s so that posted and delayed work runs before any view
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        int[] panels = {R.id.wt_button, R.id.db_button, R.id.wb_button, R.id.iwb_button, R.id.sb_button,
                R.id.text_view_fragment_tachoshim_timer, R.id.calendar_button_15_1,
                R.id.layout_country_buttons_start, R.id.layout_country_buttons_end,
                R.id.textview_fragment_wt_drive_time, R.id.textview_fragment_week_timers_indicator};
        for (int id : panels) {
            View view = activity.findViewById(id);
            // The resource entry name is used as the assertion message, so a failure names the
            // panel that is missing or hidden.
            String name = activity.getResources().getResourceEntryName(id);
            assertNotNull(name, view);
            // isShown is false when the view or any of its ancestors is not visible, so a panel
            // hidden through its parent also fails here.
            assertTrue(name, view.isShown());
        }
    }
}
