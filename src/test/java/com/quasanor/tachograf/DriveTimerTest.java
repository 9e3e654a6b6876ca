/*
 * Tests the drive timer (DT) against WT presses, GPS speed, the rest and daily break buttons, the
 * 10 h and 9 h limits and the notification service. setUp builds the driver activity and keeps the
 * WT fragment, the drive time text and the activity's LocationManager. Helpers read DT's stored
 * properties, fake elapsed time by moving the stored start back, post fixes at one fixed point
 * with a chosen speed and accuracy, and run the main looper. Each assertion reads the stored
 * strings, so absent keys compare as null.
 */
package com.quasanor.tachograf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.quasanor.tachograf.fragment.DriveTimeFragment;
import com.quasanor.tachograf.fragment.WTFragment;
import com.quasanor.tachograf.service.NotificationService;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;
import com.quasanor.tachograf.util.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DriveTimerTest {
    /** The timers count seconds in debug builds and hours otherwise. */
    private static final long HOUR = App.isDebug() ? 1000L : 3600 * 1000L;

    private DriverActivity activity;
    private WTFragment wt;
    private TextView driveTime;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // Runs what setup posted before the fragments are looked up.
        idle();
        wt = (WTFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentWT);
        // The drive time fragment is found by tag, not by id.
        DriveTimeFragment dt = (DriveTimeFragment) activity.getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT");
        driveTime = dt.getView().findViewById(R.id.textview_fragment_wt_drive_time);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void wtPressesStartPauseAndResetTheDriveTimer() {
        assertNotEquals("true", dt("IS_ACTIVE"));

        // The first short click starts DT unpaused.
        wt.shortClick();
        assertEquals("true", dt("IS_ACTIVE"));
        assertEquals("false", dt("IS_PAUSED"));

        putHoursOn(2);
        // Two units back: in debug, that is 2000 ms, shown as 00:02, and otherwise 7,200,000 ms,
        // shown as 02:00.
        assertEquals(App.isDebug() ? "00:02" : "02:00", driveTime.getText().toString());

        wt.shortClick();
        assertEquals("true", dt("IS_PAUSED"));
        wt.shortClick();
        assertEquals("false", dt("IS_PAUSED"));

        // A long click removes DT's stored keys, so they read as null, and the display returns to
        // 00:00.
        wt.longClick();
        assertNull(dt("IS_ACTIVE"));
        assertNull(dt("START_TIME"));
        assertEquals("00:00", driveTime.getText().toString());
    }

    @Test
    public void gpsPausesAndResumesInTheForegroundWhileWtRuns() {
        wt.shortClick();
        // Speeds are in km/h and accuracies in metres: 50 then 0 is one stop, which does not
        // pause.
        fix(50, 10);
        fix(0, 10);
        assertEquals("one stop does not pause", "false", dt("IS_PAUSED"));
        fix(0, 500);
        assertEquals("an inaccurate fix is dropped", "false", dt("IS_PAUSED"));
        // A second low-speed fix, at 0.5 km/h, counts as a stop and pauses DT; 30 km/h resumes it.
        fix(0.5f, 10);
        assertEquals("true", dt("IS_PAUSED"));
        fix(30, 10);
        assertEquals("false", dt("IS_PAUSED"));

        // WT paused (the drive timer follows): movement no longer resumes it.
        wt.shortClick();
        assertEquals("true", dt("IS_PAUSED"));
        fix(30, 10);
        assertEquals("true", dt("IS_PAUSED"));
    }

    @Test
    public void wtPressAfterAGpsStopKeepsTheDriveTimerInStepWithWt() {
        wt.shortClick();
        fix(0, 10);
        fix(0, 10);
        assertEquals("true", dt("IS_PAUSED"));
        // The first press pauses WT while DT, already paused by the stops, stays paused; the
        // second press resumes both.
        wt.shortClick();
        assertEquals("true", dt("IS_PAUSED"));
        wt.shortClick();
        assertEquals("false", dt("IS_PAUSED"));
    }

    @Test
    public void restTimerPausesTheDriveTimerUntilItStops() {
        wt.shortClick();
        View sb = activity.findViewById(R.id.fragmentSB).findViewById(R.id.sb_button);
        // A short press on the rest button starts the rest and pauses DT, and a second press
        // resumes it.
        Touches.shortPress(sb);
        assertEquals("true", dt("IS_PAUSED"));
        fix(70, 10);
        assertEquals("no movement resumes it during a rest", "true", dt("IS_PAUSED"));
        Touches.shortPress(sb);
        assertEquals("false", dt("IS_PAUSED"));

        // The daily break started on its 9 h button, then reset by a long press.
        Touches.shortPress(activity.findViewById(R.id.fragmentDB).findViewById(R.id.db_button9));
        assertEquals("true", dt("IS_PAUSED"));
        Touches.longPress(activity.findViewById(R.id.fragmentDB).findViewById(R.id.db_button));
        assertEquals("false", dt("IS_PAUSED"));
    }

    @Test
    public void gpsPausesAndResumesInTheBackgroundThroughTheService() {
        wt.shortClick();
        // With the process marked as in the background, fixes reach DT through the service instead
        // of the screen.
        ProcessUtils.setProcessForeground(false);
        // A service that has ended no longer listens, or each stop would count twice.
        Robolectric.setupService(NotificationService.class).onDestroy();
        Robolectric.setupService(NotificationService.class);

        fix(50, 10);
        fix(0, 10);
        // As in the foreground, it takes two stops to pause.
        assertEquals("false", dt("IS_PAUSED"));
        fix(0, 10);
        assertEquals("true", dt("IS_PAUSED"));
        fix(30, 500);
        assertEquals("an inaccurate fix is dropped", "true", dt("IS_PAUSED"));
        fix(30, 10);
        assertEquals("false", dt("IS_PAUSED"));
    }

    @Test
    public void limitIsTenHoursOrNineWithWarningAndAlertOnce() {
        // The private static pool is read by reflection so its playbacks can be counted.
        SoundPool soundPool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        wt.shortClick();
        assertEquals(R.drawable.indicators_green, background());

        // 9 h 45 min: warning under the 10 h limit.
        putHoursOn(9.75);
        assertEquals(R.drawable.warning_yellow_animation, background());
        assertEquals("true", dt("IS_WARNING_PLAYED"));
        assertNull(dt("IS_ALERT_PLAYED"));

        // The calendar's 9 h mode turns the same time into an overrun.
        Intent intent = new Intent("com.quasanor.tachografTIME_9_MODE").putExtra("TIME_9_MODE", true);
        App.getLocalBroadcastManager().sendBroadcast(intent);
        idleFor(1);
        assertEquals(R.drawable.alert_wt_red_animation, background());
        assertEquals("true", dt("IS_ALERT_PLAYED"));
        assertEquals("true", dt("TIME_9_MODE"));
        idleFor(2);
        // Two playbacks: the warning at 9 h 45 min and the alert after the switch to 9 h mode.
        assertEquals(2, shadowOf(soundPool).getResourcePlaybacks(R.raw.drive_timer_signal).size());

        // A reset clears the played flags but keeps the calendar's mode.
        wt.longClick();
        assertEquals(R.drawable.indicators_green, background());
        assertNull(dt("IS_WARNING_PLAYED"));
        assertNull(dt("IS_ALERT_PLAYED"));
        assertEquals("true", dt("TIME_9_MODE"));
    }

    @Test
    public void servicePostsItsNotificationOnEachTickUntilDestroyed() {
        // Only created, not started, so the service's own setup is what posts the notification.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        // Eleven seconds of looper time let the service's ticks run before the notification is
        // read.
        idleFor(11);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        controller.destroy();
        idleFor(11);
        // After destroy, the service has left the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    private String dt(String key) {
        return PersistantStorage.getProperty(PersistantStorage.getPropertyName("DT", key));
    }

    /** Moves the stored start back, the way the timer persists it, and lets a TICK recompute. */
    private void putHoursOn(double hours) {
        // Moving the start back by hours × HOUR makes the next TICK compute that much time; for
        // example, 9.75 becomes 9750 ms in debug.
        PersistantStorage.addProperty(PersistantStorage.getPropertyName("DT", "START_TIME"),
                Long.toString(System.currentTimeMillis() - (long) (hours * HOUR)));
        idleFor(1);
    }

    private int background() {
        // Identifies the background by the drawable resource it was created from.
        return shadowOf(driveTime.getBackground()).getCreatedFromResId();
    }

    private void fix(float kmh, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.23);
        location.setLongitude(21.01);
        location.setAccuracy(accuracy);
        // Location speed is in m/s, so km/h is divided by 3.6; for example, 30 km/h becomes about
        // 8.33 m/s.
        location.setSpeed(kmh / 3.6f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; no time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
