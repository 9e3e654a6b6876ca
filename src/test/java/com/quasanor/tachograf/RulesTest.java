/*
 * Checks two pieces directly. For LicenseTimer, a listener records each callback in order in a
 * list while the timer's start is set relative to the current time in seconds. For CountryAdapter,
 * the test checks selection by country code and the highlighting of rows built against the country
 * selection style.
 */
package com.quasanor.tachograf;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;

import com.quasanor.tachograf.adapters.CountryAdapter;
import com.quasanor.tachograf.fragment.LicenseTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void licenceTimerWarnsOnceFromTheWarningOffsetAndEndsFromTheEndOffset() {
        List<String> calls = new ArrayList<>();
        LicenseTimer.OnTimerListener listener = new LicenseTimer.OnTimerListener() {
            @Override
            public void onWarning() {
                calls.add("warning");
            }

            @Override
            public void onEnd() {
                calls.add("end");
            }
        };
        // Seconds since the epoch, the unit the timer's start is given in.
        long now = System.currentTimeMillis() / 1000;
        LicenseTimer timer = new LicenseTimer(listener);
        // 3500 s elapsed is below the 3600 s warning offset, so checkLicense calls nothing.
        timer.setTime(now - 3500, 3600L, 7200L);
        timer.checkLicense();
        assertEquals(List.of(), calls);

        // Exactly 3600 s reaches the warning. Two checks still give one warning, so the timer
        // remembers that it has warned.
        timer.setTime(now - 3600, 3600L, 7200L);
        timer.checkLicense();
        timer.checkLicense();
        assertEquals(List.of("warning"), calls);

        // A fresh timer at exactly 7200 s adds only an end call, so past the end offset no warning
        // comes first.
        timer = new LicenseTimer(listener);
        timer.setTime(now - 7200, 3600L, 7200L);
        timer.checkLicense();
        assertEquals(List.of("warning", "end"), calls);
    }

    @Test
    public void countryAdapterSelectsByCodeAndHighlightsOnlyTheSelectedRow() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.SelectCountryStyle);
        CountryAdapter adapter = new CountryAdapter(context);
        // The returned value is Poland's row position, kept to reuse a row at that position below.
        int poland = adapter.setupSelectedCountry("PL");
        assertEquals("PL", adapter.getCountryCode());
        // A code the list lacks keeps the selection; no code selects the first country.
        adapter.setupSelectedCountry("XX");
        assertEquals("PL", adapter.getCountryCode());
        // Null selects position 0, whose code is AL.
        assertEquals(0, adapter.setupSelectedCountry(null));
        assertEquals("AL", adapter.getCountryCode());

        ListView parent = new ListView(context);
        // After the null call, row 0 is the selected one, so its item layout has a background.
        View row = adapter.getView(0, null, parent);
        assertNotNull(row.findViewById(R.id.country_item_layout).getBackground());
        // A recycled row loses the highlight of the row it showed before.
        assertSame(row, adapter.getView(poland, row, parent));
        assertNull(row.findViewById(R.id.country_item_layout).getBackground());
    }
}
