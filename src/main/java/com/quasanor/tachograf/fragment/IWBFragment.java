/*
 * Tracks a 144-hour timer (6 days; 14 seconds in debug builds) on top of DebugTimerFragment and
 * switches between a reminder, a warning and an overtime alert panel as the limit nears and
 * passes. The touch handlers on the main button start, pause or stop the timer through the base
 * class. updateUI turns the elapsed time into a progress percentage, countdown text and a planned
 * end time. A toggle text and layout that belong to the host activity mirror the countdown; they
 * are looked up in onActivityCreated and may be absent, so every use checks for null. Entering the
 * warning or alert state, and stopping the timer, sends a local broadcast about the shared
 * animation.
 */
package com.quasanor.tachograf.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.ClosedRoadsActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.DebugTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;

import java.util.Date;

public class IWBFragment extends DebugTimerFragment {

    private ImageButton buttonIWB;

    private TextView textTotalTime;

    private TextView textEndTime144;

    private ProgressBar progress144;

    private Button buttonReminder;

    private Button buttonAlert;

    private PercentRelativeLayout layout144;

    private PercentRelativeLayout layoutReminder;

    private PercentRelativeLayout layoutWarning;

    private PercentRelativeLayout layoutAlert;

    private ImageView imageViewWarning;

    private TextView toggleIWBTextView;

    private LinearLayout toggleIWBlayout;

    /**
     * 6 * 24 * 3600 * 1000 = 518,400,000 ms, which is 144 hours; debug builds use 14 seconds
     * instead.
     */
    private long time144 = App.isDebug() ? 14 * 1000L : 6 * 24 * 3600 * 1000L;

    private AnimationDrawable alertAnimation, warningAnimation;

    private AnimationDrawable toggleLayoutAnimation;

    @Override
    protected ImageButton getTimerButton() {
        return buttonIWB;
    }
    /**
     * The host-activity views may be null (see onActivityCreated), so these helpers then do
     * nothing.
     */
    private void setIWBLayoutText(String text) {
        if (toggleIWBTextView != null)
            toggleIWBTextView.setText(text);
    }
    /**
     * true installs the red animation drawable that runToggleLayoutAnimation later casts and
     * starts; false restores the static blue toggle.
     */
    private void setIWBLayoutBackground(boolean mode) {
        if (toggleIWBlayout != null) {
            toggleIWBlayout.setBackgroundResource(mode ?
                    R.drawable.alert_red_animation : R.drawable.indicator_toggle_blue);
        }
    }
    @Override
    protected void setEndTime(long endTime) {
        super.setEndTime(endTime);
        // An end time of 0 means there is no planned end and blanks the label; any other value is
        // an epoch-millisecond timestamp that StringUtils formats.
        if (endTime == 0L) {
            textEndTime144.setText("");
        } else {
            textEndTime144.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // driveMode, filled by initDriveMode, picks one of two layouts; both must contain every
        // view id looked up below.
        initDriveMode();

        if (driveMode == 0) {
            view = inflater.inflate(R.layout.fragment_iwb, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_iwb_second_mode, container, false);
        }

        initBroadcast();

        setTimerId("IWT");

        // A stored DRIVE_MODE of 1 marks the timer layout and the progress bar as selected; a
        // missing property leaves both unselected.
        String driveModeProperty = PersistantStorage.getProperty("DRIVE_MODE");
        boolean isDriveModeOn = driveModeProperty != null
                && Integer.valueOf(driveModeProperty) == 1;
        if (isDriveModeOn)
            view.findViewById(R.id.timer_fragment_layout).setSelected(true);

        buttonIWB = view.findViewById(R.id.iwb_button);

        textTotalTime = view.findViewById(R.id.total_time_text);

        textEndTime144 = view.findViewById(R.id.textview_fragment_iwb_end_time144);

        layout144 = view.findViewById(R.id.iwb_layout_144);
        progress144 = view.findViewById(R.id.iwb_progressbar144);
        progress144.setSelected(isDriveModeOn);

        layoutReminder = view.findViewById(R.id.iwb_layout_reminder);
        buttonReminder = view.findViewById(R.id.iwb_button_reminder);

        layoutWarning = view.findViewById(R.id.iwb_layout_warning);
        imageViewWarning = view.findViewById(R.id.iwb_image_warning);
        // The warning image and alert button have AnimationDrawable backgrounds in the layout;
        // they are cached so updateUI and the touch handlers can start and stop them.
        warningAnimation = (AnimationDrawable) imageViewWarning.getBackground();

        layoutAlert = view.findViewById(R.id.iwb_layout_alert);
        buttonAlert = view.findViewById(R.id.iwb_button_alert);
        alertAnimation = (AnimationDrawable) buttonAlert.getBackground();

        View.OnTouchListener buttonIWBOnTouchListener = createOnTouchListener(
                () -> {
                    // First handler: an idle timer starts; a running one toggles pause, and the
                    // warning, alert and toggle animations are stopped either way, leaving
                    // updateUI to restart them on a later pass if the state still calls for it.
                    if (isActive == null || !isActive) {
                        setActive(true);
                        buttonIWB.setSelected(true);
                    } else {
                        setPaused(!isPaused);
                        buttonIWB.setSelected(!isPaused);
                        warningAnimation.stop();
                        alertAnimation.stop();
                        runToggleLayoutAnimation(false);
                    }
                },
                () -> {
                    // Second handler: an idle timer starts; a running one is stopped, its stored
                    // properties cleared, the broadcast told to stop the animation, and the panels
                    // redrawn from the reset time.
                    if (isActive == null || !isActive) {
                        setActive(true);
                        buttonIWB.setSelected(true);
                    } else {
                        setActive(false);
                        clearProperties();
                        updateWBTimerAnimation(true);
                        updateUI();
                    }
                },
                true
        );
        buttonIWB.setOnTouchListener(buttonIWBOnTouchListener);

        view.findViewById(R.id.iwb_button_closed_roads).setOnClickListener(v -> openTrafficBanScreen());

        updateUI();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toggle views are in the host activity's layout, so they can only be found once the
        // activity exists; an activity without them leaves both fields null.
        toggleIWBTextView = getActivity()
                .findViewById(R.id.textview_layout_toggle_iwb);
        toggleIWBlayout = getActivity()
                .findViewById(R.id.layout_activity_driver_toggle_iwb);

        setIWBLayoutBackground(false);

        // When the host shows the toggle text, the fragment gets the shape_black_second
        // background.
        if (toggleIWBTextView != null) {
            view.setBackgroundResource(R.drawable.shape_black_second);
        }
    }

    @Override
    protected void updateUI() {
        long currentTime = calculateTime();

        textTotalTime.setText(formatTime(currentTime));

        if (currentTime < time144) {
            if (isActive != null && isPaused != null) {
                // While running, the planned end is recomputed as now plus the time left on every
                // refresh, so it stays correct after a pause; a paused or unknown state leaves it
                // as it is here.
                if (isActive && !isPaused) {
                    setEndTime(System.currentTimeMillis() + (time144 - currentTime));
                }
            }

            // Percentage of the 144 hours used: 259,200,000 ms (3 days) gives round(50.0) = 50.
            progress144.setProgress(Math.round((currentTime * 100f) / time144));

            setIWBLayoutBackground(false);

            // timeWarning comes from the base class; once the time left falls below it, the
            // warning panel replaces the plain reminder.
            if (time144 - currentTime < timeWarning) {
                layoutAlert.setVisibility(View.GONE);
                alertAnimation.stop();
                runToggleLayoutAnimation(false);
                // The broadcast goes out only when the warning panel changes from hidden to shown,
                // not on every refresh.
                if (layoutWarning.getVisibility() == View.GONE)
                    updateWBTimerAnimation(false);
                layoutWarning.setVisibility(View.VISIBLE);
                String timeStr = formatTime(time144 - currentTime);
                buttonReminder.setText(timeStr);
                setIWBLayoutText(timeStr);
                warningAnimation.start();
            } else {
                layoutReminder.setVisibility(View.VISIBLE);
                String timeStr =formatTime(time144 - currentTime);
                buttonReminder.setText(timeStr);
                setIWBLayoutText(timeStr);
                layoutWarning.setVisibility(View.GONE);
                warningAnimation.stop();
            }

            layoutAlert.setVisibility(View.GONE);
        } else if (currentTime >= time144) {
            // At or past 144 hours there is no future end, so it is cleared, the bar is pinned at
            // 100, and the text shows overtime: 145 hours elapsed shows 1 hour.
            setEndTime(0L);
            setIWBLayoutBackground(true);
            progress144.setProgress(100);

            layoutReminder.setVisibility(View.GONE);
            layoutWarning.setVisibility(View.GONE);
            warningAnimation.stop();

            // Broadcast only when the alert panel first appears and the timer isn't paused.
            if (layoutAlert.getVisibility() != View.VISIBLE && !isPaused)
                updateWBTimerAnimation(false);

            layoutAlert.setVisibility(View.VISIBLE);
            String timeStr = formatTime(calculateTime() - time144);
            buttonAlert.setText(timeStr);
            setIWBLayoutText(timeStr);
            alertAnimation.start();
            // Must follow setIWBLayoutBackground(true) above, which puts the animation drawable on
            // the toggle layout that this call casts.
            runToggleLayoutAnimation(true);
        }
    }

    private void runToggleLayoutAnimation(boolean shouldRun) {
        // Starting re-reads the background each time because setIWBLayoutBackground replaces it;
        // stopping uses the drawable remembered from the last start and does nothing if none was
        // started.
        if (toggleIWBlayout != null) {
            if (shouldRun) {
                toggleLayoutAnimation = (AnimationDrawable) toggleIWBlayout.getBackground();
                toggleLayoutAnimation.start();
            } else {
                if (toggleLayoutAnimation != null)
                    toggleLayoutAnimation.stop();
            }
        }
    }

    protected void updateWBTimerAnimation(boolean shouldStop) {
        Intent intent = new Intent();
        // Local broadcast; the extra is true to ask for the animation to stop and false to ask for
        // it to start.
        intent.setAction("com.quasanor.tachografBUTTON_WB_ANIMATE");
        intent.putExtra("EXTRA_WB_TIMER_ANIMATION_STOP", shouldStop);
        App.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive while the fragment is detached; its views are then left alone.
        if (!isAdded())
            return;
        super.onReceive(context, intent);
        // After the base class handles the broadcast, the end-time label is cleared whenever the
        // timer isn't running, including when either state flag is still null.
        if ((isActive == null || isPaused == null) || !isActive|| isPaused) {
            textEndTime144.setText("");
        }
    }

    private void openTrafficBanScreen() {
        startActivity(new Intent(context, ClosedRoadsActivity.class));
    }
}
