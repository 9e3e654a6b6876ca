package com.quasanor.tachograf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * Touches on real views for the tests. The timer buttons measure a press with
 * System.currentTimeMillis, which Robolectric's clock does not move, so a hold lets real time pass
 * as well as the main looper's.
 */
public final class Touches {

    /**
     * Holds static helpers only; not instantiated.
     */
    private Touches() {
    }

    /** Holds the view down for the given time (real and looper time), then lifts. */
    public static void hold(View view, long millis) {
        press(view, millis, true);
    }

    /** Holds the view on the looper's clock only: enough for handlers and long clicks. */
    public static void holdOnLooper(View view, long millis) {
        press(view, millis, false);
    }

    private static void press(View view, long millis, boolean realTime) {
        // Event times use uptimeMillis, the clock the looper advances; real time is tracked
        // separately for the press length.
        long down = SystemClock.uptimeMillis();
        long realDown = System.currentTimeMillis();
        // (1, 1) lies inside any view laid out at least 2 px wide and high; meta state 0 means no
        // modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The looper's work counts towards the real hold, so a busy machine does not stretch a
        // short press into a long one.
        long left = millis - (System.currentTimeMillis() - realDown);
        // holdOnLooper skips the sleep, leaving only looper time.
        if (realTime && left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        long up = SystemClock.uptimeMillis();
        // The UP keeps the DOWN's down time so the view pairs it with the same press.
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs click handlers posted on release.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press of 1 to 3 s: a timer's short action. */
    public static void shortPress(View view) {
        // 1500 ms sits midway in the 1–3 s range.
        hold(view, 1500);
    }

    /** A press of over 3 s: a timer's long action. */
    public static void longPress(View view) {
        // 3300 ms clears 3 s with a 300 ms margin.
        hold(view, 3300);
    }

    /** Two quick taps: the time editor on a timer, the country dialog on a country button. */
    public static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // 50 ms down and 50 ms between taps keep the taps well inside the double-tap timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
