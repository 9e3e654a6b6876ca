/*
 * Checks when the driver screen opens the licence screen and what the buy button does, using trial
 * times written through PersistantStorage. Each test stores a trial start some seconds in the
 * past, with a 1 h warning offset and a 2 h end offset. It may also remove every network from the
 * shadow ConnectivityManager. It then builds DriverActivity or LicenseActivity and reads the queue
 * of started activities. The paid flag of InAppBilling is cleared after each test, because
 * Robolectric keeps static fields from one test to the next.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.quasanor.tachograf.billing.util.InAppBilling;
import com.quasanor.tachograf.ui.LicenseActivity;
import com.quasanor.tachograf.util.InternetUtils;
import com.quasanor.tachograf.util.PersistantStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Without this, a paid answer set by one test would still hold in the next.
        InAppBilling.setPaidForTest(false);
    }

    /** Trial times as the server stores them: start in seconds, warning after 1 h, end after 2 h. */
    private static void storeTrial(long secondsSinceStart) {
        // The start is stored in seconds since the epoch. For example, 5400 puts it 1.5 h back,
        // between the 3600 s warning and the 7200 s end. 9000 puts it 2.5 h back, past the end.
        PersistantStorage.setStartTime(System.currentTimeMillis() / 1000 - secondsSinceStart);
        PersistantStorage.setWarningTime(3600L);
        PersistantStorage.setEndTime(7200L);
    }

    private void goOffline() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active network and both the Wi-Fi and mobile entries are cleared. The assertion
        // below confirms InternetUtils sees no connection before the test goes on.
        network.setActiveNetworkInfo(null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(InternetUtils.hasConnection(app));
    }

    private boolean licenseScreenStarted() {
        Intent intent;
        // Each call removes one intent from the shadow's queue. The loop consumes intents up to
        // and including the first one for LicenseActivity, or all of them when there is none.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component are skipped rather than matched.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LicenseActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private LicenseActivity buy() {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // The click runs straight after setup, against whatever trial times and paid flag the test
        // stored.
        activity.findViewById(R.id.button_license_buy).performClick();
        return activity;
    }

    @Test
    public void trialWarningOfflineOpensLicenseScreen() {
        goOffline();
        // Offline, 5400 s in: past the 3600 s warning but before the 7200 s end. The driver screen
        // is expected to open the licence screen.
        storeTrial(5400);
        Robolectric.buildActivity(DriverActivity.class).setup();
        assertTrue(licenseScreenStarted());
    }

    @Test
    public void serverRefusalStartsNoTimer() {
        // The default shadow network reports a connection. With the same 5400 s trial, no licence
        // screen is expected.
        assertTrue(InternetUtils.hasConnection(app));
        storeTrial(5400);
        Robolectric.buildActivity(DriverActivity.class).setup();
        assertFalse(licenseScreenStarted());
    }

    @Test
    public void buyingAnswersUnpaidAndLicenceStaysOff() {
        // 9000 s is past the 7200 s end, so the state text must read as ended. With the paid flag
        // off, no licence is stored.
        storeTrial(9000);
        LicenseActivity activity = buy();
        assertEquals(app.getString(R.string.license_state_ended), ((TextView) activity.findViewById(R.id.textview_license_state)).getText().toString());
        // The not-bought message formatted with an empty argument must be a prefix of the shown
        // result, so only its fixed leading text is compared.
        assertTrue(((TextView) activity.findViewById(R.id.textview_license_result)).getText().toString().startsWith(app.getString(R.string.license_not_bought, "")));
        assertFalse(PersistantStorage.isLicense());
    }

    @Test
    public void paidAnswerTurnsCheckOff() {
        InAppBilling.setPaidForTest(true);
        goOffline();
        storeTrial(9000);
        buy();
        assertTrue(PersistantStorage.isLicense());
        // Drains the intents started while buying, so the check below sees only what the new
        // driver screen starts.
        licenseScreenStarted();
        // With the licence stored, the driver screen opens no licence screen, although it is
        // offline and past the trial end.
        Robolectric.buildActivity(DriverActivity.class).setup();
        assertFalse(licenseScreenStarted());
    }
}
