/*
 * Counts down 24 hours (24 seconds in debug builds) from the moment the timer starts and colours
 * the whole fragment by state: green while running, black when idle, and a red animated alert in
 * the last 30 minutes and after expiry. Touching the fragment either restarts the count from zero
 * or stops it, and both wipe the stored properties first.
 */
package com.quasanor.tachograf.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.DebugTimerFragment;

public class TachoshimFragment extends DebugTimerFragment {
    private long time24 = App.isDebug() ? 24 * 1000L : 24 * 3600 * 1000L;
    /**
     * Thresholds before the 24-hour mark; debug builds use 3 and 1 seconds.
     */
    private long timeWarning30 = App.isDebug() ? 3 * 1000L : 30 * 60 * 1000L;
    private long timeWarning5 = App.isDebug() ? 1 * 1000L : 5 * 60 * 1000L;

    private FrameLayout rootLayout;
    private TextView timerTextView;
    private AnimationDrawable animation;

    private void setIndicatorGreen() {
        // Each indicator setter stops any running alert animation before replacing the background,
        // so the old alert frames stop.
        if (animation != null) {
            animation.stop();
        }
        rootLayout.setBackgroundResource(R.drawable.indicators_green);
    }

    private void setIndicatorBlack() {
        if (animation != null) {
            animation.stop();
        }
        rootLayout.setBackgroundResource(R.drawable.indicators_black);
    }

    private void setIndicatorAlert() {
        rootLayout.setBackgroundResource(R.drawable.alert_wt_red_animation);
        if (animation != null) {
            animation.stop();
        }
        // The drawable is read back after it is set; it animates only while the timer is active
        // and unpaused.
        animation = (AnimationDrawable) rootLayout.getBackground();
        if (isActive != null && isActive && !isPaused)
            animation.start();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tachoshim, container, false);
        setTimerId("TS");
        initBroadcast();

        // Stored state is loaded before the first updateUI, so the first draw shows a timer that
        // is already running.
        initTimerPreferences();

        rootLayout = view.findViewById(R.id.layout_fragment_tachoshim);
        timerTextView = view.findViewById(R.id.text_view_fragment_tachoshim_timer);
        timerTextView.setText("");

        View.OnTouchListener onTachoshimRootLayoutOnTouchListener = createOnTouchListener(
                () -> {
                    // First handler: stop, reset the display and the stored properties, then start
                    // again from zero.
                    setActive(false);
                    timerTextView.setText("");
                    setIndicatorBlack();
                    clearProperties();
                    setActive(true);
                    updateUI();
                },
                () -> {
                    // Second handler: the same reset without a restart, leaving the black idle
                    // indicator.
                    setActive(false);
                    timerTextView.setText("");
                    setIndicatorBlack();
                    clearProperties();
                    updateUI();
                },
                true
        );
        rootLayout.setOnTouchListener(onTachoshimRootLayoutOnTouchListener);

        updateUI();
        return view;
    }

    @Override
    protected void updateUI() {
        long currentTime = calculateTime();
        // With 20 minutes left, inside the 30-minute window, the time left is shown with the
        // alert; the 5-minute case draws the same way.
        if ((time24 - currentTime) <= timeWarning30 && (time24 - currentTime) > 0) {
            if ((time24 - currentTime) <= timeWarning5 && (time24 - currentTime) > 0) {
                timerTextView.setText(formatTime(time24 - currentTime));
                setIndicatorAlert();
            } else {
                timerTextView.setText(formatTime(time24 - currentTime));
                setIndicatorAlert();
            }
        } else if (currentTime >= time24) {
            timerTextView.setText(formatTime(0L));
            setIndicatorAlert();
        } else if (isActive != null && isActive && !isPaused) {
            timerTextView.setText(formatTime(time24 - currentTime));
            setIndicatorGreen();
        }  else {
            timerTextView.setText((currentTime == 0) ? "" : formatTime(time24 - currentTime));

            setIndicatorBlack();
        }
    }
}
