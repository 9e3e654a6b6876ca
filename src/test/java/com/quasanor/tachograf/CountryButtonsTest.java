/*
 * Tests the driver screen's start and end country buttons. Holding end for a second or more
 * records the end date, pauses WT sync and selects both buttons; four seconds after the recording,
 * both buttons are cleared. Double-tapping start opens a country list, and the confirmed choice is
 * stored as a hand-picked start country that a later hold keeps. Each test seeds PersistantStorage
 * before building the activity, drives gestures through Touches and moves the main looper's clock
 * by hand.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanor.tachograf.util.CountryItem;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryButtonsTest {

    private DriverActivity activity;

    /**
     * Granting location and storage up front lets the screen start without permission prompts.
     */
    private void startDriverActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // Runs the work that setup posted, so the buttons show their stored state before any
        // gesture.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleMillis(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endRecordsItsDatePausesWtAndClearsBothButtonsAfterTheDelay() {
        // WT sync is seeded as active, not paused and started now, so recording the end has a
        // running sync to pause.
        PersistantStorage.addProperty("WT_SYNC_IS_ACTIVE", "true");
        PersistantStorage.addProperty("WT_SYNC_IS_PAUSED", "false");
        PersistantStorage.addProperty("WT_SYNC_START_TIME", String.valueOf(System.currentTimeMillis()));
        startDriverActivity();
        View start = activity.findViewById(R.id.layout_country_buttons_start);
        View end = activity.findViewById(R.id.layout_country_buttons_end);

        // Let go before a second: nothing happens.
        Touches.hold(end, 500);
        assertNull(PersistantStorage.getProperty("PREFS_END_DATE"));
        assertEquals("false", PersistantStorage.getProperty("WT_SYNC_IS_PAUSED"));

        // 1100 ms passes the one-second threshold with 100 ms to spare.
        Touches.hold(end, 1100);
        String date = PersistantStorage.getProperty("PREFS_END_DATE");
        assertNotNull(date);
        assertEquals(date, text(R.id.texxtview_country_buttons_end_date));
        assertTrue(start.isSelected());
        assertTrue(end.isSelected());
        assertEquals("true", PersistantStorage.getProperty("WT_SYNC_IS_PAUSED"));

        // Both buttons clear 4 s after the end was recorded, a second or more into the hold.
        idleMillis(3800);
        // If the end was recorded at the 1 s mark of the 1100 ms hold, 3800 ms more puts the clock
        // 3.9 s after it, still short of the delay; the next 200 ms reach 4.1 s.
        assertTrue(end.isSelected());
        idleMillis(200);
        assertFalse(start.isSelected());
        assertFalse(end.isSelected());
        // Clearing removes the stored end date, empties its text and sets the end-country flag to
        // false.
        assertNull(PersistantStorage.getProperty("PREFS_END_DATE"));
        assertEquals("", text(R.id.texxtview_country_buttons_end_date));
        assertEquals("false", PersistantStorage.getProperty("PREFERENCE_IS_END_COUNTRY"));
    }

    @Test
    public void doubleTapPicksTheStartCountryByHandAndAHoldKeepsIt() {
        // The current country is seeded so the start button shows D before any pick.
        PersistantStorage.addProperty("CURRENT_COUNTRY_CODE", "D");
        PersistantStorage.addProperty("CURRENT_COUNTRY_NAME", "Germany");
        startDriverActivity();
        View start = activity.findViewById(R.id.layout_country_buttons_start);
        assertEquals("D", text(R.id.textview_country_buttons_start_code));

        Touches.doubleTap(start);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The list opens on the current country; a tap moves the choice, OK confirms it.
        assertEquals("Germany", ((TextView) list.getAdapter().getView(list.getCheckedItemPosition(), null, list)
                .findViewById(R.id.country_text_view)).getText().toString());
        // Finds PL by scanning the adapter from position 0, so the test does not depend on the
        // list's order.
        int poland = 0;
        while (!"PL".equals(((CountryItem) list.getAdapter().getItem(poland)).getCode())) {
            poland++;
        }
        // No row view is passed; the position and the id are both the found index.
        list.performItemClick(null, poland, poland);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by OK run before the stored values are read.
        shadowOf(getMainLooper()).idle();

        assertEquals("PL", PersistantStorage.getProperty("PREFERENCE_START_COUNTRY_CODE"));
        assertEquals("true", PersistantStorage.getProperty(DriverActivity.IS_START_COUNTRY_MANUAL_UPDATE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button_manual_indicator_view).getVisibility());
        assertEquals("PL", text(R.id.textview_country_buttons_start_code));
        assertEquals("Poland", text(R.id.textview_country_buttons_start_name));
        // The end button keeps the current country, because the hand pick changes only start.
        assertEquals("D", text(R.id.textview_country_buttons_end_code_text));

        // Started, the button keeps the hand-picked country over the current one.
        Touches.hold(start, 1100);
        assertNotNull(PersistantStorage.getProperty("PREFS_START_DATE"));
        // The start code stays PL after the hold rather than becoming the current D.
        assertEquals("PL", PersistantStorage.getProperty("PREFERENCE_START_COUNTRY_CODE"));
        assertEquals("PL", text(R.id.textview_country_buttons_start_code));
    }
}
