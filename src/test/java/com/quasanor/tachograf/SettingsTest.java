/*
 * Tests the settings screen the way it is reached from the driver screen, then checks what the
 * driver screen shows or does after returning. openSettings builds the driver screen once per test
 * and asks it to open settings. It then pauses the driver and builds SettingsActivity from the
 * intent found in the started-activity queue. backToDriver tears settings down and then resumes
 * the driver, so the driver's resume sees the changed settings. click acts on the settings screen,
 * while text reads the driver screen. Both depend on the controller fields that openSettings
 * fills, so openSettings must run first.
 */
package com.quasanor.tachograf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quasanor.tachograf.ui.SettingsActivity;
import com.quasanor.tachograf.util.ConstUtils;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ScreenshotUtils;
import com.quasanor.tachograf.util.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    /**
     * Kept across openSettings calls in one test, so a second visit returns to the same driver
     * screen.
     */
    private ActivityController<DriverActivity> driver;
    /**
     * Replaced by each openSettings call. backToDriver and click act on the latest one.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the settings screen from the driver screen, as the calendar panel's icon does. */
    private SettingsActivity openSettings() {
        if (driver == null) {
            driver = Robolectric.buildActivity(DriverActivity.class).setup();
        }
        driver.get().openSettingsActivity();
        // The driver is paused as when another screen covers it. backToDriver resumes it.
        driver.pause();
        Intent intent;
        // Skips other started screens until the settings intent, so SettingsActivity is built from
        // the intent the driver screen sent.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return settings.get();
    }

    private DriverActivity backToDriver() {
        // Settings is destroyed before the driver resumes. The warning-time test relies on the
        // typed minutes being stored by the time the driver reads them.
        settings.pause().stop().destroy();
        driver.resume();
        // Runs the work posted during resume before the caller's assertions.
        shadowOf(getMainLooper()).idle();
        return driver.get();
    }

    private void click(int id) {
        settings.get().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) driver.get().findViewById(id)).getText().toString();
    }

    @Test
    public void warningTimeIsReadWhenTimerWarns() {
        // WT running with 45 minutes left to 15 h: no warning at the default 30 minutes.
        PersistantStorage.addProperty("WT_SYNC_IS_ACTIVE", "true");
        PersistantStorage.addProperty("WT_SYNC_IS_PAUSED", "false");
        PersistantStorage.addProperty("WT_SYNC_START_TIME", Long.toString(System.currentTimeMillis()));
        // (15 * 60 - 45) * 60 * 1000 = 51,300,000 ms, or 14 h 15 min. With the run just started,
        // 45 min are left to 15 h.
        PersistantStorage.addProperty("WT_SYNC_TOTAL_TIME", Long.toString((15 * 60 - 45) * 60 * 1000L));
        EditText minutes = openSettings().findViewById(R.id.edittext_settings_warning_time);
        // The driver is only paused here, and still shows no warning under the default 30 min.
        assertEquals(View.GONE, driver.get().findViewById(R.id.wt_layout_warning).getVisibility());
        // 60 min is more than the 45 min left, so the warning layout is expected once the driver
        // resumes.
        minutes.setText("60");
        assertEquals(View.VISIBLE, backToDriver().findViewById(R.id.wt_layout_warning).getVisibility());

        // Shown again on open; an empty field keeps the stored minutes.
        minutes = openSettings().findViewById(R.id.edittext_settings_warning_time);
        assertEquals("60", minutes.getText().toString());
        // The field is emptied before leaving, and the stored value must stay 60.
        minutes.setText("");
        backToDriver();
        assertEquals("60", PersistantStorage.getProperty(ConstUtils.PREFERENCE_WARNING_EXPIRE_TIME));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotSettingMakesEndButtonSaveFile() {
        // A device has the public Pictures folder that the screenshots folder is made in.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        openSettings();
        // One click on the checkbox is expected to turn the screenshot setting on.
        click(R.id.checkbox_settings_screenshot);
        View end = backToDriver().findViewById(R.id.layout_country_buttons_end);
        // The save runs where END starts it, not behind other tests' tasks on AsyncTask's shared
        // queue; the shutter plays when the looper delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // END is held 1100 ms on the looper's clock only. With the executor running tasks inline,
        // the save has finished when the hold returns.
        Touches.holdOnLooper(end, 1100);
        File[] files = ScreenshotUtils.makeDirectory().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        // The file's folder must sit directly inside the public Pictures directory, checked
        // through the name of its grandparent.
        assertEquals(Environment.DIRECTORY_PICTURES, files[0].getParentFile().getParentFile().getName());
        // soundPool is a private static of SoundManager, read by reflection so the shadow can
        // count shutter playbacks.
        SoundPool sounds = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.camera_shutter).size());
    }

    @Test
    public void screenshotThatCannotBeTakenOrMadeRoomForEndsTheSave() throws Exception {
        // A root view too large for the drawing cache gives no screenshot.
        View tooLarge = new View(app);
        // A 4000 by 4000 layout, for which takeScreenshot is expected to return null.
        tooLarge.layout(0, 0, 4000, 4000);
        assertNull(ScreenshotUtils.takeScreenshot(tooLarge));

        // A full folder whose oldest entry cannot be deleted (a folder with a file in it) still
        // takes the new screenshot, on a thread of its own as the save task's.
        File folder = Files.createTempDirectory("screenshots").toFile();
        File oldest = new File(folder, "kept");
        assertTrue(oldest.mkdir() && new File(oldest, "kept.png").createNewFile());
        // Modification time 0 makes the folder the oldest entry. With the 99 png files, the folder
        // holds 100 entries before the save.
        assertTrue(oldest.setLastModified(0));
        for (int i = 0; i < 99; i++) assertTrue(new File(folder, i + ".png").createNewFile());
        boolean[] saved = new boolean[1];
        // The one-element array lets the lambda hand back its result. As a daemon, a thread stuck
        // in the save does not keep the JVM alive, and the join waits at most 60 s.
        Thread save = new Thread(() -> saved[0] = ScreenshotUtils.saveScreenshot(app, folder, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        save.setDaemon(true);
        save.start();
        save.join(60 * 1000);
        assertFalse("the save never ends", save.isAlive());
        assertTrue(saved[0]);
        // 100 entries plus the new screenshot give 101, because the folder that cannot be deleted
        // stays.
        assertEquals(101, folder.listFiles().length);
    }

    @Test
    public void driveTimerSwitchRemovesPanelOnResume() {
        openSettings();
        // The drive-time fragment is present before the switch is clicked.
        assertNotNull(driver.get().getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT"));
        click(R.id.checkbox_settings_drive_timer);
        // The fragment must be gone once the driver resumes after the switch.
        assertNull(backToDriver().getSupportFragmentManager().findFragmentByTag("DRIVE_TIME_FRAGMENT"));
    }

    @Test
    public void resetZeroesWeekPanel() {
        // The reset flag is false, so the driver does not zero the weeks on start. Last week holds
        // 10 h and this week 20 h, both in ms.
        PersistantStorage.addProperty(ConstUtils.PREFERENCE_WEEKS_DRIVE_TIMER_NEED_RESET, "false");
        PersistantStorage.addProperty("WEEK_TIMERS_TIME_LAST_WEEK", Long.toString(10 * 3600 * 1000L));
        PersistantStorage.addProperty("WEEK_TIMERS_TOTAL_TIME", Long.toString(20 * 3600 * 1000L));
        openSettings();
        // This week's field shows the stored 20 h before the reset.
        assertEquals("20:00", text(R.id.textview_fragment_week_timers_second));
        click(R.id.button_settings_reset);
        backToDriver();
        assertEquals("00:00", text(R.id.textview_fragment_week_timers_first));
        assertEquals("00:00", text(R.id.textview_fragment_week_timers_second));
    }

    @Test
    public void exitFinishesApp() {
        openSettings();
        click(R.id.button_settings_exit);
        Intent exit = shadowOf(app).getNextStartedActivity();
        // Exit must start an intent with exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, exit.getFlags());
        // The intent is delivered to the existing driver screen, which must then finish and stop
        // the notification service.
        driver.newIntent(exit);
        assertTrue(backToDriver().isFinishing());
        assertEquals("com.quasanor.tachograf.service.NOTIFICATION_SERVICE", shadowOf(app).getNextStoppedService().getAction());
    }
}
