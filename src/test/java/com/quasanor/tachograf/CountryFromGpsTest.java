/*
 * Tests how GPS fixes set the country buttons through the offline reverse geocoder. Before each
 * test, the stored tree is cleared and AsyncTask work is routed into a list, so the places file
 * loads only when loadPlaces runs that list. This lets a fix arrive before any tree exists. Fixes
 * go to the activity's own LocationManager, and the assertions read the four button texts and
 * count country-change sounds on the SoundPool shadow.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.SoundManager;
import com.quasanor.tachograf.util.geocode.GeocodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryFromGpsTest {

    /** The places file loads only when a test runs these, so a fix can come first. */
    private final List<Runnable> background = new ArrayList<>();
    private DriverActivity activity;
    private ShadowSoundPool sounds;

    @Before
    public void startDriverActivity() {
        // GeocodeUtils keeps its tree in a static field, so a tree loaded by an earlier test would
        // otherwise survive into this one.
        GeocodeUtils.setReverseGeoCode(null);
        // Queued instead of run, so the places task waits for loadPlaces.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // SoundManager's pool is private and static, so it is read by reflection; clearPlayed
        // drops any sounds from startup so counts start at zero.
        sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "soundPool"));
        sounds.clearPlayed();
    }

    private void loadPlaces() {
        for (Runnable task : background) {
            // This runs the task's background step on the test thread.
            task.run();
        }
        // Clearing the list stops a second call from loading the places again.
        background.clear();
        // Delivers the task's result on the main looper, which is when the tree is installed.
        shadowOf(getMainLooper()).idle();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Idling afterwards lets the screen handle the fix before the test reads the buttons.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertButtons(String startCode, String startName, String endCode, String endName) {
        assertEquals(startCode, text(R.id.textview_country_buttons_start_code));
        assertEquals(startName, text(R.id.textview_country_buttons_start_name));
        assertEquals(endCode, text(R.id.textview_country_buttons_end_code_text));
        assertEquals(endName, text(R.id.textview_country_buttons_end_name));
    }

    private int changeSounds() {
        return sounds.getResourcePlaybacks(R.raw.country_change).size();
    }

    @Test
    public void fixesInGermanyThenPolandShowEachCountryWithOneSoundPerChange() {
        loadPlaces();
        fix(52.52, 13.41); // Berlin
        assertButtons("D", "Germany", "D", "Germany");
        // The first resolved country counts as a change, so it plays the sound once.
        assertEquals(1, changeSounds());
        fix(50.11, 8.68); // Frankfurt am Main: same country, silent
        assertEquals(1, changeSounds());
        fix(52.23, 21.01); // Warsaw
        assertButtons("PL", "Poland", "PL", "Poland");
        assertEquals(2, changeSounds());
    }

    @Test
    public void longPressOnStartStoresTheCodeWithTheDate() {
        loadPlaces();
        fix(52.52, 13.41);
        View start = activity.findViewById(R.id.layout_country_buttons_start);
        // A hand-built long press: down at t, the clock moved one second, then up with an event
        // time of t + 1000.
        long t = SystemClock.uptimeMillis();
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        start.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));

        assertEquals("D", PersistantStorage.getProperty("PREFERENCE_START_COUNTRY_CODE"));
        String date = PersistantStorage.getProperty("PREFS_START_DATE");
        assertNotNull(date);
        assertEquals(date, text(R.id.texxtview_country_buttons_start_date));
        // Starting also makes WT sync active and unpaused.
        assertEquals("true", PersistantStorage.getProperty("WT_SYNC_IS_ACTIVE"));
        assertEquals("false", PersistantStorage.getProperty("WT_SYNC_IS_PAUSED"));
        // Once started, the start button keeps its country while the end button follows the fixes.
        fix(52.23, 21.01);
        assertButtons("D", "Germany", "PL", "Poland");
    }

    @Test
    public void fixBeforeThePlacesAreLoadedIsResolvedWhenLoadingFinishes() {
        fix(50.11, 8.68);
        // With no tree loaded, the fix cannot resolve to D yet.
        assertNotEquals("D", text(R.id.textview_country_buttons_start_code));
        loadPlaces();
        // After loading, the earlier fix resolves without a new one being sent.
        assertButtons("D", "Germany", "D", "Germany");
    }
}
