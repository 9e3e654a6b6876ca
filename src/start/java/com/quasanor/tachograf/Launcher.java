package com.quasanor.tachograf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric stands in for the device. It creates App from the manifest; this launcher
 * starts DriverActivity as the launcher icon would, grants the permissions a user grants at the
 * prompts, optionally hands one GPS fix (-Dlat=.. -Dlon=..) to the platform LocationManager, lets
 * the app run a few seconds, prints the texts shown on the screen and writes the screen to
 * target/driver-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xxhdpi", application = App.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Granted before the activity is built, so the checks it makes while starting already find
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class)
                .create().start().resume().visible().get();

        String lat = System.getProperty("lat");
        String lon = System.getProperty("lon");
        // A fix is sent only when both properties are given. Otherwise the screen runs with no
        // location.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(lat));
            fix.setLongitude(Double.parseDouble(lon));
            // A small accuracy, so the app keeps the fix. DriveTimerTest shows it dropping a fix
            // of 500.
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // The fix is stamped with both clocks of this moment, as a fresh platform fix is.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Robolectric keeps a LocationManager per context: the screen's own gets the fix.
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        // A few seconds pass as on the device: the places load in the background and TICKs arrive.
        for (int second = 0; second < 5; second++) {
            // The real sleep lets the background thread finish loading the places. idleFor then
            // moves the main looper's clock one second, running the posted results and the TICK
            // due in it.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Driver screen texts:");
        printTexts(root);

        // The root must be laid out by now. A width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist. FileOutputStream doesn't create it.
        File png = new File("target", "driver-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group's texts are
        // all skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            // A view without an id prints as "-". getResourceEntryName would throw for NO_ID.
            String name = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
