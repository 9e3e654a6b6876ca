/*
 * Checks three helpers outside any screen: the time-changing dialog from ViewUtils, parsing a
 * stored location text with StringUtils, and the country list from CountriesUtils. The dialog test
 * drives a real AlertDialog through its pickers and OK button and captures what the callback
 * receives.
 */
package com.quasanor.tachograf.util;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.NumberPicker;

import com.quasanor.tachograf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;

    /** Sets the editor opened at shownTime to hours:minutes, presses OK and returns the callback's sign and size. */
    private Object[] editTime(long shownTime, int hours, int minutes) {
        // Wraps the application in AppTheme so the dialog inflates with the app's styles.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The lambda can't assign local variables, so it writes the sign and size into this array;
        // both stay null if the callback never runs.
        Object[] result = new Object[2];
        AlertDialog dialog = ViewUtils.createTimeChangingDialog(context, LayoutInflater.from(context),
                (isTimePositive, resultingTime) -> {
                    result[0] = isTimePositive;
                    result[1] = resultingTime;
                }, shownTime);
        NumberPicker hoursPicker = dialog.findViewById(R.id.time_changing_hours);
        NumberPicker minutesPicker = dialog.findViewById(R.id.time_changing_minutes);
        // The pickers open on the shown time with seconds dropped: 2 h 10 min 30 s shows 2 and 10.
        assertEquals(shownTime / HOUR, hoursPicker.getValue());
        assertEquals(shownTime % HOUR / MINUTE, minutesPicker.getValue());
        hoursPicker.setValue(hours);
        minutesPicker.setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the result is read.
        shadowOf(getMainLooper()).idle();
        return result;
    }

    @Test
    public void timeEditorHandsOnTheDifferenceFromTheShownTimeWithItsSign() {
        long shown = 2 * HOUR + 10 * MINUTE + 30 * 1000;
        Object[] later = editTime(shown, 3, 0);
        // 3:00 is later than 2:10:30, so the sign is positive and the size 49 min 30 s; the shown
        // time's seconds count in the difference.
        assertEquals(true, later[0]);
        assertEquals(49 * MINUTE + 30 * 1000, later[1]);

        Object[] earlier = editTime(shown, 1, 0);
        // 1:00 is earlier, so the sign is negative and the size 1 h 10 min 30 s.
        assertEquals(false, earlier[0]);
        assertEquals(HOUR + 10 * MINUTE + 30 * 1000, earlier[1]);
    }

    @Test
    public void storedLocationTextReadsBack() {
        // The text DriverActivity stores: latitude, a space, longitude.
        Location location = StringUtils.getLocationFromString(-33.8688 + " " + 151.2093);
        // A delta of 0 requires the text to give back both doubles exactly.
        assertEquals(-33.8688, location.getLatitude(), 0);
        assertEquals(151.2093, location.getLongitude(), 0);
    }

    @Test
    public void countriesAreOrderedByName() {
        List<String> names = new ArrayList<>();
        for (CountryItem item : CountriesUtils.getCountriesList()) names.add(item.getName());
        List<String> sorted = new ArrayList<>(names);
        java.util.Collections.sort(sorted);
        // The list must already be in natural String order of names.
        assertEquals(sorted, names);
        assertEquals("Albania", names.get(0));
        // The code is read from the item at the same index as the name Austria.
        assertEquals("A", CountriesUtils.getCountriesList().get(names.indexOf("Austria")).getCode());
    }
}
