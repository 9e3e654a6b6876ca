/*
 * Runs a rest timer screen with two thresholds, nine and eleven hours (27 and 44 seconds in debug
 * builds), on top of the base sync timer, which supplies the elapsed time, the active and paused
 * flags and persistence. The main button starts, pauses or resumes the timer through its first
 * action and resets everything through its second. The two small buttons start the timer in a
 * single-threshold mode instead. Every state change ends in updateUI, which lays out the progress
 * bars, remaining times and end times from calculateTime(). Mode and animation flags are saved
 * with addProperty under timerId and read back in initTimerPreferences, while broadcasts start or
 * stop the button animation.
 */
package com.quasanor.tachograf.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.SyncTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;
import com.quasanor.tachograf.util.ViewUtils;

import java.util.Date;

public class DBFragment extends SyncTimerFragment {

    /**
     * Intent extra read in onReceive: true, or absent, stops the animation and false starts it.
     */
    public static final String EXTRA_DB_TIMER_ANIMATION_STOP = "EXTRA_DB_TIMER_ANIMATION_STOP";
    private PercentRelativeLayout layout9;
    private PercentRelativeLayout layout11;
    private ProgressBar progress11;
    private ProgressBar progress9;
    private ImageButton buttonDB;
    private TextView text9;
    private TextView text11;

    private TextView textTotalTime;
    private TextView textTotalTime11;

    private TextView textEndTime9;
    private TextView textEndTime11;

    private TextView button9;
    private TextView button11;
    private AnimationDrawable buttonDBAnimation;
    /**
     * Projected wall-clock end of the nine-hour span in epoch milliseconds, 0 when none is shown.
     */
    private long endTime9;
    /**
     * At most one mode is set by the shown handlers, and only while the timer is inactive; neither
     * set means both thresholds are shown side by side.
     */
    private boolean time9Mode;
    private boolean time11Mode;
    /**
     * Eleven hours in milliseconds is 11 * 3600 * 1000 = 39,600,000; the nine-hour value below is
     * 32,400,000.
     */
    private long time11 = App.isDebug() ? 44000 : 11 * 3600 * 1000;
    private long time9 = App.isDebug() ? 27000 : 9 * 3600 * 1000;
    private PercentRelativeLayout layoutAlert;
    private Button buttonAlert;
    /**
     * Running means a broadcast started the animation; cancelled means a tap stopped it, which
     * blocks restarts until a stop broadcast clears it.
     */
    private boolean isAnimationRunning;
    private boolean isAnimationCancelled;
    private boolean beepEnd9;
    private boolean isWarningPlayed = false;

    /**
     * Each setter stores its flag under a key built from timerId and a fixed name, the same pair
     * initTimerPreferences reads back.
     */
    protected void setAnimationRunning(boolean isAnimationRunning) {
        this.isAnimationRunning = isAnimationRunning;
        addProperty(new String[]{timerId, "IS_BUTTON_ANIMATION_RUNNING"}, isAnimationRunning);
    }

    protected void setAnimationCancelled(boolean isAnimationCancelled) {
        this.isAnimationCancelled = isAnimationCancelled;
        addProperty(new String[]{timerId, "IS_BUTTON_ANIMATION_CANCELLED"}, isAnimationCancelled);
    }

    /**
     * Ignored while the timer is active, so the mode can't change mid-run; callers must set the
     * mode before setActive(true) and clear it after setActive(false).
     */
    protected void setTime9Mode(boolean time9Mode) {
        if (isActive)
            return;
        this.time9Mode = time9Mode;
        addProperty(new String[]{timerId, "TIME9_MODE"}, time9Mode);
    }

    protected void setTime11Mode(boolean time11Mode) {
        if (isActive)
            return;
        this.time11Mode = time11Mode;
        addProperty(new String[]{timerId, "TIME11_MODE"}, time11Mode);
    }

    protected long getEndTime9() {
        return endTime9;
    }

    /**
     * A value of 0 means no end time and blanks the label instead of showing the epoch date.
     */
    protected void setEndTime9(long endTime) {
        this.endTime9 = endTime;
        if (endTime == 0)
            textEndTime9.setText("");
        else
            textEndTime9.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
    }

    /**
     * Extends the base end time so that it also fills the eleven-hour end-time label.
     */
    @Override
    protected void setEndTime(long endTime) {
        super.setEndTime(endTime);
        if (endTime == 0)
            textEndTime11.setText("");
        else
            textEndTime11.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
    }


    @Override
    protected ImageButton getTimerButton() {
        return buttonDB;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // setTimerId must run before any property is saved, because every stored key is prefixed
        // with timerId.
        view = inflater.inflate(R.layout.fragment_db, container, false);
        initBroadcast();

        setTimerId("DB");
        setTimerSyncId("DB_SYNC");

        buttonDB = view.findViewById(R.id.db_button);
        // The button's background must be an AnimationDrawable or this cast throws; frame 0 is
        // drawn as idle and frame 1 as running.
        buttonDBAnimation = (AnimationDrawable) buttonDB.getBackground();
        buttonDBAnimation.setVisible(true, false);

        layout9 = view.findViewById(R.id.db_layout_9);
        text9 = view.findViewById(R.id.db_text9);
        textTotalTime = view.findViewById(R.id.total_time_text);
        textEndTime9 = view.findViewById(R.id.textview_fragment_db_end_time9);
        progress9 = view.findViewById(R.id.db_progressbar9);
        button9 = view.findViewById(R.id.db_button9);
        progress9.setEnabled(true);
        progress9.setSelected(true);
        button9.setEnabled(true);

        layout11 = view.findViewById(R.id.db_layout_11);
        text11 = view.findViewById(R.id.db_text11);
        textTotalTime11 = view.findViewById(R.id.total_time_text11);
        textEndTime11 = view.findViewById(R.id.textview_fragment_db_end_time11);
        progress11 = view.findViewById(R.id.db_progressbar11);
        button11 = view.findViewById(R.id.db_button11);
        progress11.setSelected(false);
        progress11.setEnabled(true);
        button11.setEnabled(true);

        layoutAlert = view.findViewById(R.id.db_layout_alert);
        buttonAlert = view.findViewById(R.id.db_button_alert);

        // The first action starts or toggles pause; the second resets the timer and both modes.
        View.OnTouchListener buttonDBOnTouchListener = createOnTouchListener(new Runnable() {
            @Override
            public void run() {
                // A tap during the animation stops it and marks it cancelled, so updateUI won't
                // restart it.
                if (buttonDBAnimation.isRunning()) {
                    buttonDBAnimation.stop();
                    setAnimationRunning(false);
                    setAnimationCancelled(true);
                }
                // isActive is a nullable Boolean, so null counts as not yet started.
                if (isActive != null && isActive) {
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                    buttonDB.setSelected(!isPaused);
                    buttonDBAnimation.selectDrawable(isPaused ? 0 : 1);
                } else {
                    onRestTimerActive(true);
                    setActive(true);
                    // The mode buttons are locked while a session runs and unlocked only by a
                    // reset.
                    button9.setEnabled(false);
                    button11.setEnabled(false);
                    buttonDB.setSelected(true);
                    buttonDBAnimation.selectDrawable(1);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Saved before deactivating, so the listener is told only when this reset really
                // ends a running, unpaused session; a paused timer already reported false when it
                // was paused.
                boolean wasActive = isActive;
                if (time9Mode) {
                    // setActive(false) has to come first, because the mode setters ignore calls
                    // while active.
                    setActive(false);
                    setTime9Mode(false);
                    updateUI();
                } else if (time11Mode) {
                    setActive(false);
                    setTime11Mode(false);
                    updateUI();
                }
                setActive(false);
                if (wasActive != isActive && !isActive && !isPaused) {
                    onRestTimerActive(false);
                }
                // The mode flags were cleared above, before this runs.
                clearProperties();
                buttonDBAnimation.selectDrawable(0);
                updateUI();

                button9.setEnabled(true);
                button11.setEnabled(true);

                if (buttonDBAnimation.isRunning()) {
                    buttonDBAnimation.stop();
                    setAnimationRunning(false);
                    setAnimationCancelled(true);
                } else {
                    // Writes the current cancelled flag back through addProperty after
                    // clearProperties, so the stored value matches the field.
                    setAnimationCancelled(isAnimationCancelled);
                }
            }
        }, true);
        buttonDB.setOnTouchListener(buttonDBOnTouchListener);

        Runnable backgroundButtonRunnable9 = new Runnable() {
            @Override
            public void run() {
                if (isActive != null && isActive) {
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                    buttonDB.setSelected(!isPaused);
                    buttonDBAnimation.selectDrawable(isPaused ? 0 : 1);
                } else {
                    onRestTimerActive(true);
                    // The mode is set before setActive(true), since setTime9Mode does nothing once
                    // the timer is active.
                    setTime9Mode(true);
                    setActive(true);
                    updateUI();
                    button9.setEnabled(false);
                    button11.setEnabled(false);
                    buttonDB.setSelected(true);
                    buttonDBAnimation.selectDrawable(1);
                }
            }
        };

        // The same runnable serves as both actions, so either gesture on this button starts or
        // toggles the timer.
        button9.setOnTouchListener(createOnTouchListener(backgroundButtonRunnable9, backgroundButtonRunnable9, true));

        Runnable backgroundButtonRunnable11 = new Runnable() {
            @Override
            public void run() {
                if (isActive != null && isActive) {
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                    buttonDB.setSelected(!isPaused);
                    buttonDBAnimation.selectDrawable(isPaused ? 0 : 1);
                } else {
                    onRestTimerActive(true);
                    setTime11Mode(true);
                    setActive(true);
                    updateUI();
                    button9.setEnabled(false);
                    button11.setEnabled(false);
                    buttonDB.setSelected(true);
                    buttonDBAnimation.selectDrawable(1);
                }
            }
        };
        button11.setOnTouchListener(createOnTouchListener(backgroundButtonRunnable11, backgroundButtonRunnable11, true));

        initDebugButtons(App.isDebug());

        updateUI();

        return view;
    }

    @Override
    protected void updateUI() {
        // The elapsed time drives every value below; in eleven-hour mode the total goes to the
        // separate eleven-hour total label.
        long time = calculateTime();
        if (time11Mode) {
            textTotalTime11.setText(formatTime(time));
        } else {
            textTotalTime.setText(formatTime(time));
        }
        // Once any time has accrued the mode buttons stay disabled, even after a view rebuild.
        if (time > 0) {
            button9.setEnabled(false);
            button11.setEnabled(false);
        }
        progress9.setEnabled(!time9Mode);
        progress11.setEnabled(!time11Mode);

        progress11.setSelected(time11Mode);

        if (isAnimationRunning && !isAnimationCancelled) {
            buttonDBAnimation.start();
        } else {
            // Without a running animation the button shows the static frame for its state: frame 1
            // if running and unpaused, else frame 0.
            buttonDBAnimation.selectDrawable(isActive() && !isPaused() ? 1 : 0);
            buttonDBAnimation.stop();
        }
        if (time9Mode) {
            runMode9(time);
        } else if (time11Mode) {
            runMode11(time);
        } else {
            layout9.setVisibility(View.VISIBLE);
            ViewUtils.changeProgressStyle(getContext(), progress9, ViewUtils.ProgressStyleEnum.START);
            // With no mode the two bars share the row, 0.6 and 0.4 of the width.
            ViewUtils.changeLayoutWidth(null, layout9, 0.6f);
            layout11.setVisibility(View.VISIBLE);
            textTotalTime11.setVisibility(View.GONE);
            ViewUtils.changeProgressStyle(getContext(), progress11, ViewUtils.ProgressStyleEnum.END);
            ViewUtils.changeLayoutWidth(null, layout11, 0.4f);
            // Three ranges: before nine hours, between nine and eleven, and past eleven, where the
            // alert appears.
            if (time < time9) {
                text9.setText(formatTime(time9 - time));
                text11.setText(formatTime(time11 - time));
                if (isActive != null && isPaused != null && isActive && !isPaused) {
                    // End times are only projected while running unpaused; for example, 2 h
                    // elapsed gives an end nine hours from start at now + 7 h.
                    setEndTime9(System.currentTimeMillis() + time9 - time);
                    setEndTime(System.currentTimeMillis() + time11 - time);
                }
                // Progress percent of the nine-hour span: 13,500 ms of 27,000 in debug gives 50.
                progress9.setProgress(Math.round(100 * (time * 1f) / time9));
                progress11.setProgress(0);
                button9.setSelected(false);
                button11.setSelected(false);
                layoutAlert.setVisibility(View.GONE);
            } else if (time < time11 && time >= time9) {
                text9.setText(formatTime(0));
                text11.setText(formatTime(time11 - time));
                if (isActive != null && isPaused != null && isActive && !isPaused) {
                    setEndTime9(0);
                    setEndTime(System.currentTimeMillis() + time11 - time);
                }
                progress9.setProgress(100);
                // The second bar fills only over the span from nine to eleven hours: debug time
                // 30,000 gives round(100 * 3,000 / 17,000) = 18.
                progress11.setProgress(Math.round(100 * ((time - time9) * 1f) / (time11 - time9)));
                button9.setSelected(true);
                button11.setSelected(false);
                layoutAlert.setVisibility(View.GONE);
            } else if (time >= time11) {
                text9.setText(formatTime(0));
                text11.setText(formatTime(0));
                setEndTime9(0);
                setEndTime(0);
                progress9.setProgress(100);
                progress11.setProgress(100);
                button9.setSelected(true);
                button11.setSelected(true);
                layoutAlert.setVisibility(View.VISIBLE);
                // The alert shows the total elapsed time, read again from calculateTime().
                buttonAlert.setText(formatTime(calculateTime()));
            }
        }
    }

    /**
     * Nine-hour mode hides the eleven-hour block and stretches the nine-hour bar to full width.
     */
    private void runMode9(long time) {
        layout11.setVisibility(View.GONE);
        ViewUtils.changeLayoutWidth(getContext(), layout9, 1);
        ViewUtils.changeProgressStyle(getContext(), progress9, ViewUtils.ProgressStyleEnum.FULL);
        if (time < time9) {
            text9.setText(formatTime(time9 - time));
            if (isActive != null && isPaused != null && isActive && !isPaused) {
                setEndTime9(System.currentTimeMillis() + time9 - time);
            }
            // Progress is measured from zero against time9 alone, since this mode has no second
            // threshold.
            progress9.setProgress(Math.round(100 * (time * 1f) / time9));
            button9.setSelected(false);
            layoutAlert.setVisibility(View.GONE);
        } else {
            text9.setText(formatTime(0));
            setEndTime9(0);
            progress9.setProgress(100);
            button9.setSelected(true);
            layoutAlert.setVisibility(View.VISIBLE);
            buttonAlert.setText(formatTime(calculateTime()));
        }
    }

    /**
     * Eleven-hour mode hides the nine-hour block and shows the eleven-hour total label.
     */
    private void runMode11(long time) {
        layout9.setVisibility(View.GONE);
        textTotalTime11.setVisibility(View.VISIBLE);
        ViewUtils.changeLayoutWidth(getContext(), layout11, 1);
        ViewUtils.changeProgressStyle(getContext(), progress11, ViewUtils.ProgressStyleEnum.FULL);
        if (time < time11) {
            text11.setText(formatTime(time11 - time));
            if (isActive != null && isPaused != null && isActive && !isPaused) {
                setEndTime(System.currentTimeMillis() + time11 - time);
            }
            // Progress runs from zero against time11 here, unlike the split layout, which starts
            // this bar at nine hours.
            progress11.setProgress(Math.round(100 * (time * 1f) / time11));
            button11.setSelected(false);
            layoutAlert.setVisibility(View.GONE);
        } else {
            text11.setText(formatTime(0));
            setEndTime(0);
            progress11.setProgress(100);
            button11.setSelected(true);
            layoutAlert.setVisibility(View.VISIBLE);
            buttonAlert.setText(formatTime(calculateTime()));
        }
    }

    @Override
    protected void initTimerPreferences() {
        super.initTimerPreferences();

        // Boolean.valueOf gives false for a missing property or any text other than "true", so a
        // fresh install starts with no mode and no animation.
        time9Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME9_MODE")));
        time11Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME11_MODE")));
        isAnimationRunning = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_BUTTON_ANIMATION_RUNNING")));
        isAnimationCancelled = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_BUTTON_ANIMATION_CANCELLED")));
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the fragment isn't attached are dropped before any view is
        // touched.
        if (!isAdded())
            return;
        super.onReceive(context, intent);

        // A stopped or paused timer has no meaningful end time, so both labels are cleared.
        if (isActive == null || isPaused == null || !isActive || isPaused) {
            textEndTime9.setText("");
            textEndTime11.setText("");
        }

        if (intent.getAction().equals("com.quasanor.tachografBUTTON_DB_ANIMATE")) {
            // The default true means an intent without the extra stops the animation.
            if (intent.getBooleanExtra(EXTRA_DB_TIMER_ANIMATION_STOP, true)) {
                // Stopping clears the cancelled flag, so a later start broadcast can animate
                // again.
                setAnimationCancelled(false);
                buttonDBAnimation.stop();
                setAnimationRunning(false);
                // isActive and isPaused are unboxed here, so both are expected to be set by this
                // point.
                buttonDBAnimation.selectDrawable(isActive && !isPaused ? 1 : 0);
            } else {
                // A start is ignored if the animation is already running or a tap has cancelled
                // it.
                if (!isAnimationRunning && !isAnimationCancelled) {
                    buttonDBAnimation.start();
                    setAnimationRunning(true);
                }
            }
            updateUI();
        }
    }

}
