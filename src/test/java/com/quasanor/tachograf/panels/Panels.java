package com.quasanor.tachograf.panels;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.util.PersistantStorage;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The driver screen for the panel tests, with the looks and the time moves they share. */
abstract class Panels {
    /**
     * Both in milliseconds, to match System.currentTimeMillis() and the stored times.
     */
    static final long MIN = 60 * 1000L, HOUR = 60 * MIN;

    ActivityController<DriverActivity> screen;

    @Before
    public void grantLocation() {
        // Granted before each test, so the screen starts with fine location already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    DriverActivity start() {
        screen = Robolectric.buildActivity(DriverActivity.class).setup();
        // setup() takes the activity through create, start and resume; idling 2 s lets the posted
        // work and the first TICKs run.
        idle(2);
        return screen.get();
    }

    int progress(int panel, int id) {
        return ((ProgressBar) in(panel, id)).getProgress();
    }

    /** A view inside the panel hosted by the given fragment tag (its root takes the tag's id). */
    View in(int panel, int id) {
        // Searching inside the panel's root first keeps a view with the same id in another panel
        // from being picked.
        return screen.get().findViewById(panel).findViewById(id);
    }

    String text(int panel, int id) {
        return ((TextView) in(panel, id)).getText().toString();
    }

    boolean shown(int panel, int id) {
        return in(panel, id).getVisibility() == View.VISIBLE;
    }

    static boolean blinking(View view) {
        // Throws ClassCastException unless the view's background is an AnimationDrawable.
        return ((AnimationDrawable) view.getBackground()).isRunning();
    }

    static int background(View view) {
        // The resource id Robolectric recorded when the background was inflated.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static String get(String key) {
        return PersistantStorage.getProperty(key);
    }

    static void put(String key, Object value) {
        PersistantStorage.addProperty(key, String.valueOf(value));
    }

    /**
     * Brings a running timer to the given time plus 30 s (so minute texts sit off their boundaries)
     * the way it persists: its stored start moves back, the screen resumes and reloads it, a TICK
     * recomputes. Not for the drive timer, which rereads its start on each TICK but is reset on the
     * first return to the screen.
     */
    void runTo(String timer, long total) {
        moveStart(timer, total);
        screen.pause().resume();
        idle(1);
    }

    static void moveStart(String timer, long total) {
        String before = get(timer + "_TOTAL_TIME");
        // A pause folds the run so far into _TOTAL_TIME, so the start moves back only by the rest:
        // total 45 min with 15 min folded puts the start at now − 30 min − 30 s.
        long folded = before == null ? 0 : Long.parseLong(before);
        put(timer + "_START_TIME", System.currentTimeMillis() - (total - folded) - 30 * 1000L);
    }

    static void idle(long seconds) {
        // Advances the paused main looper's clock and runs everything that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
