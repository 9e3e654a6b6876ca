/*
 * Runs a rest-break timer that fills a 15-minute bar and then a 45-minute bar (seconds in debug
 * builds) and shows an overtime alert once the break is complete. A break can be taken in one
 * piece or split: stopping between 15 and 45 minutes keeps 15 minutes credited, pauses the timer
 * and switches to a persisted 30 mode whose second part runs up to the 45-minute mark. Touches on
 * the main button and on the 45 button lead to shortClickOnSbButton or to a plain start or stop,
 * and setActive and setPaused also report the running state to DriverActivity. updateUI redraws
 * both bars from calculateTime.
 */
package com.quasanor.tachograf.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.DebugTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.TimeUtils;
import com.quasanor.tachograf.util.ViewUtils;

public class SBFragment extends DebugTimerFragment {

    /**
     * Preference key holding "true" or "false"; when true the 15 button is hidden, and
     * initButton45 hides it again after a restart.
     */
    public static final String DISABLE_ALARM_IN_15_MINUTES = "disableAlertIn15Minutes";

    private ImageButton buttonSB;
    private ProgressBar progress15;
    private ProgressBar progress45;
    private PercentRelativeLayout layout15;
    private PercentRelativeLayout layout45;
    private PercentRelativeLayout layoutAlert;
    private TextView text15;
    private TextView text45;
    private TextView textTotalTime;
    private Button buttonAlert;
    private TextView button15;
    private TextView button45;

    /**
     * Both thresholds are measured from the start of the break: 15 and 45 minutes in release
     * builds, 15 and 45 seconds in debug builds.
     */
    private long time15 = App.isDebug() ? 15 * 1000L : 15 * 60 * 1000L, time45 = App.isDebug() ? 45 * 1000L : 45 * 60 * 1000L;

    private long time45_45 = App.isDebug() ? 45 * 1000L : 45 * 60 * 1000L;
    private long time45_30 = App.isDebug() ? 30 * 1000L : 30 * 60 * 1000L;

    private boolean beepEnd15;

    /**
     * Countdowns use minutes:seconds; the total and the overtime use hours:minutes in release
     * builds.
     */
    private String timeFormatText = "mm:ss", timeFormatAlert = App.isDebug() ? "mm:ss" : "HH:mm";

    /**
     * True once the first part of a split break is done; it is persisted per timer id and reloaded
     * in initTimerPreferences.
     */
    private boolean time30Mode = false;

    @Override
    protected void setActive(Boolean active) {
        // DriverActivity is told only when the state changes; stopping also leaves split mode and
        // redraws.
        if (isActive != active) {
            DriverActivity.setIsSBTimerActive(active);
        }
        super.setActive(active);
        if (!active) {
            setTime30Mode(false);
            updateUI();
        }
    }
    @Override
    protected void setPaused(Boolean paused) {
        if (isPaused != paused) {
            // The activity is told the timer runs exactly when it is not paused.
            DriverActivity.setIsSBTimerActive(!paused);
        }
        super.setPaused(paused);
    }

    protected boolean isTime30Mode() {
        return time30Mode;
    }
    protected  void setTime30Mode(boolean time30Mode) {
        this.time30Mode = time30Mode;
        // Persisted under the timer id and TIME30_MODE, the same key that initTimerPreferences
        // reads.
        addProperty(new String[]{timerId, "TIME30_MODE"}, time30Mode);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sb, container, false);

        initBroadcast();

        setTimerId("SB");

        view.findViewById(R.id.timer_fragment_layout).setSelected(true);
        buttonSB = view.findViewById(R.id.sb_button);

        layout15 = view.findViewById(R.id.sb_layout_15);
        text15 = view.findViewById(R.id.sb_text15);
        textTotalTime = view.findViewById(R.id.total_time_text);
        progress15 = view.findViewById(R.id.sb_progressbar15);
        button15 = view.findViewById(R.id.sb_button15);

        progress15.setSelected(true);
        // button15 is only an indicator: it stays disabled, and only its selection and visibility
        // change.
        button15.setEnabled(false);

        layout45 = view.findViewById(R.id.sb_layout_45);
        text45 = view.findViewById(R.id.sb_text45);
        progress45 = view.findViewById(R.id.sb_progressbar45);

        // Needs the inflated view, because it looks up button45 and may hide button15 based on the
        // stored preference.
        initButton45();

        progress45.setSelected(false);
        button45.setEnabled(false);

        layoutAlert = view.findViewById(R.id.sb_layout_alert);
        buttonAlert = view.findViewById(R.id.sb_button_alert);

        View.OnTouchListener buttonSBOnTouchListener = createOnTouchListener(
                () -> {
                    // First handler: shows the 15 button again and stores the flag as false, then
                    // applies the staged break logic.
                    setupAlarm15Minutes(false);
                    shortClickOnSbButton();
                },
                () -> {
                    // Second handler: the same flag reset, then a plain start, or a full stop with
                    // cleared properties whatever the elapsed time.
                    setupAlarm15Minutes(false);
                    button45.setEnabled(true);
                    if (isActive == null || !isActive) {
                        onRestTimerActive(true);
                        setActive(true);
                    } else {
                        onRestTimerActive(false);
                        setActive(false);
                        clearProperties();
                        updateUI();
                    }
                },
                true
        );
        buttonSB.setOnTouchListener(buttonSBOnTouchListener);

        initDebugButtons(App.isDebug());

        updateUI();
        return view;
    }

    private void setupAlarm15Minutes(boolean disable) {
        // INVISIBLE, unlike GONE, keeps the button's space in the layout; the flag is stored in
        // its string form.
        button15.setVisibility(disable ? View.INVISIBLE : View.VISIBLE);
        PersistantStorage.addProperty(DISABLE_ALARM_IN_15_MINUTES, Boolean.toString(disable));
    }

    private void shortClickOnSbButton() {
        if (isActive == null || !isActive) {
            onRestTimerActive(true);
            setActive(true);
        } else {
            // Under 15 minutes the break is cancelled and its properties cleared; at 15 minutes or
            // more it is paused or resumed instead.
            long currentTime = calculateTime();
            if (currentTime < time15) {
                setActive(false);
                clearProperties();
                onRestTimerActive(false);
            } else if (currentTime >= time15 && currentTime < time45) {
                // first part of a split break is done: keep 15 minutes counted and pause
                setTotalTime(time15);
                setElapsedTime(0L);
                // The first stop in this window enters split mode and pauses; later presses in
                // split mode only toggle pause. Stopped at 20 minutes, the total is still set to
                // 15 minutes.
                if (!time30Mode) {
                    setTime30Mode(true);
                    setPaused(true);
                    onRestTimerActive(false);
                } else {
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                }

            } else if (currentTime >= time45){
                // Past 45 minutes the break is complete and presses only toggle pause.
                setPaused(!isPaused);
                onRestTimerActive(!isPaused);
            }
            updateUI();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initButton45() {
        button45 = view.findViewById(R.id.sb_button45);
        // Both touch handlers run this: the 15-minute alarm is disabled, the button is greyed out
        // if no timer runs, then the press is handled like a short press on the main button.
        Runnable button45Runnable = () -> {
            setupAlarm15Minutes(true);
            if (isActive == null || !isActive)
                button45.setEnabled(false);
            shortClickOnSbButton();
        };

        View.OnTouchListener button45OnTouchListener = createOnTouchListener(
                button45Runnable,
                button45Runnable,
                true
        );

        button45.setOnTouchListener(button45OnTouchListener);

        String alarm15MinutesProperty = PersistantStorage.getProperty(DISABLE_ALARM_IN_15_MINUTES);
        // A missing property gives null and leaves the alarm enabled.
        if (alarm15MinutesProperty != null && Boolean.valueOf(alarm15MinutesProperty)) {
            setupAlarm15Minutes(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the stored state, including split mode, before redrawing.
        initTimerPreferences();
        updateUI();
    }

    @Override
    protected ImageButton getTimerButton() {
        return buttonSB;
    }

    @Override
    protected void updateUI() {
        long currentTime = calculateTime();

        textTotalTime.setText(formatTime(currentTime, timeFormatAlert));

        // button45 can only be pressed while the timer is idle.
        if (isActive != null && isActive) {
            button45.setEnabled(false);
        } else {
            button45.setEnabled(true);
        }

        // Both halves always get half the width and fixed start and end progress styles.
        ViewUtils.changeLayoutWidth(getContext(), layout15, 0.5f);
        ViewUtils.changeLayoutWidth(getContext(), layout45, 0.5f);

        ViewUtils.changeProgressStyle(getContext(), progress15, ViewUtils.ProgressStyleEnum.START);
        ViewUtils.changeProgressStyle(getContext(), progress45, ViewUtils.ProgressStyleEnum.END);

        // In split mode the label switches to 30 but time45 stays at 45 minutes: with 15 already
        // credited, the second part covers the 30 minutes between time15 and time45.
        if (time30Mode) {
            button45.setText(R.string.text_timer_sb_30);
            time45 = time45_45;
            if (currentTime < time15) {
                text15.setText(formatTime(time15 - currentTime, timeFormatText));

                progress15.setProgress(Math.round((currentTime * 100f) / time15));

                button15.setSelected(true);

                layoutAlert.setVisibility(View.GONE);
            } else if (currentTime >= time15 && currentTime < time45) {
                text15.setText(formatTime(0, timeFormatText));
                text45.setText(formatTime(time45 - currentTime, timeFormatText));

                progress15.setProgress(100);

                // Second bar: 30 minutes elapsed gives (30 - 15) * 100 / (45 - 15) = 50.
                progress45.setProgress(Math.round(((currentTime - time15) * 100f) / (time45 - time15)));

                button15.setSelected(true);
                button45.setSelected(false);

                layoutAlert.setVisibility(View.GONE);
            } else {
                text15.setText(formatTime(0, timeFormatText));
                text45.setText(formatTime(0, timeFormatText));

                progress15.setProgress(100);
                progress45.setProgress(100);

                button15.setSelected(false);

                layoutAlert.setVisibility(View.VISIBLE);
                // Overtime in split mode counts from the 15-minute mark, so 50 minutes elapsed
                // shows 35.
                buttonAlert.setText(formatTime(calculateTime() - time15, timeFormatAlert));
            }
        } else {
            button45.setText(R.string.text_timer_sb_45);
            time45 = time45_45;

            if (currentTime < time15) {
                text15.setText(formatTime(time15 - currentTime, timeFormatText));
                text45.setText(formatTime(time45 - currentTime, timeFormatText));

                progress15.setProgress(Math.round((currentTime * 100f) / time15));
                progress45.setProgress(0);

                button15.setSelected(false);
                button45.setSelected(false);

                beepEnd15 = false;

                layoutAlert.setVisibility(View.GONE);
            } else if (currentTime >= time15 && currentTime < time45) {
                text15.setText(formatTime(0, timeFormatText));
                text45.setText(formatTime(time45 - currentTime, timeFormatText));

                progress15.setProgress(100);
                progress45.setProgress(Math.round(((currentTime - time15) * 100f) / (time45 - time15)));

                button15.setSelected(true);
                button45.setSelected(false);

                layoutAlert.setVisibility(View.GONE);
            } else if (currentTime >= time45) {
                text15.setText(formatTime(0, timeFormatText));
                text45.setText(formatTime(0, timeFormatText));

                progress15.setProgress(100);
                progress45.setProgress(100);

                button15.setSelected(true);
                button45.setSelected(true);

                layoutAlert.setVisibility(View.VISIBLE);
                // In one-piece mode the alert shows the whole elapsed time, so 50 minutes shows
                // 50.
                buttonAlert.setText(formatTime(calculateTime(), timeFormatAlert));
            }
        }
    }

    private String formatTime(long millis, String format) {
        // Formats with an explicit pattern, unlike the one-argument formatTime that the other
        // timers use.
        return TimeUtils.getFormat(millis, format);
    }

    @Override
    protected void initTimerPreferences() {
        super.initTimerPreferences();
        // Boolean.valueOf returns false for null, so a missing key means normal mode.
        time30Mode = Boolean.valueOf(PersistantStorage
                .getProperty(PersistantStorage.getPropertyName(timerId, "TIME30_MODE")));
    }
}
