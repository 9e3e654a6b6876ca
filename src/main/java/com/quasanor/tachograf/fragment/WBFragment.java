/*
 * Drives a two-stage rest countdown screen: one start/stop button with a two-frame animated
 * background, plus two bars measured against 24 h and 45 h limits (24 s and 45 s when
 * App.isDebug()). The elapsed time comes from calculateTime() in the base class. updateUI turns it
 * into remaining-time labels, progress percentages, projected end times and reminder or alert
 * panels. Mode and animation flags are mirrored into persistent properties keyed by the timer id
 * "WB" and read back in initTimerPreferences. Broadcasts with the button-animate action start or
 * stop the background animation, and that handler ends by redrawing through updateUI.
 */
package com.quasanor.tachograf.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.DebugTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;
import com.quasanor.tachograf.util.ViewUtils;

import java.util.Date;

/**
 * With neither mode flag set, both bars share the row (60/40) and the 24 h and 45 h end times are
 * projected together. Pressing the 24 or 45 bar while stopped starts the timer locked to that
 * single limit.
 */
public class WBFragment extends DebugTimerFragment {

    /**
     * Boolean intent extra read in onReceive. When it is absent it defaults to true, so a bare
     * animate broadcast stops the animation.
     */
    public static final String EXTRA_WB_TIMER_ANIMATION_STOP = "EXTRA_WB_TIMER_ANIMATION_STOP";

    /**
     * Background of buttonWB, cast in onCreateView. Frame 0 is drawn when idle or paused and frame
     * 1 while counting, while start() cycles the frames as an attention animation.
     */
    private AnimationDrawable buttonWBAnimation;

    private TextView button24;
    private ProgressBar progress24;
    private TextView text24;
    private PercentRelativeLayout layout24;
    private TextView textTotalTime;
    private TextView textEndTime24;

    private TextView button45;
    private ProgressBar progress45;
    private TextView text45;
    private PercentRelativeLayout layout45;
    private TextView textTotalTime45;
    private TextView textEndTime45;

    private Button buttonReminder;
    private PercentRelativeLayout layoutReminder;

    private Button buttonAlert;
    private PercentRelativeLayout layoutAlert;

    /**
     * Epoch milliseconds at which the 24 h limit will be reached, or 0 when no end is projected.
     * It is kept in memory only and is not written with addProperty.
     */
    private long endTime24;
    private boolean beepEnd24;

    /**
     * 86400000 ms is 24 h and 162000000 ms is 45 h, while debug builds use 24000 and 45000 ms so
     * the stages pass in seconds. time24 must stay below time45, since updateUI divides by the
     * span time45 - time24.
     */
    private long time24 = App.isDebug() ? 24000 : 86400000;
    private long time45 = App.isDebug() ? 45000 : 162000000;
    private ImageButton buttonWB;

    /**
     * Each mode flag can only be turned on while the timer is inactive, and starting disables both
     * bars, so the mode cannot switch mid-run.
     */
    private boolean time24Mode = false;
    private boolean time45Mode = false;
    /**
     * Running means a broadcast started the animation. Cancelled means the user pressed the start
     * button while it ran, and it blocks later start broadcasts until a stop broadcast clears it.
     */
    private boolean isAnimationRunning;
    private boolean isAnimationCancelled;

    @Override
    protected ImageButton getTimerButton() {
        return buttonWB;
    }

    /**
     * Setter czasem 24h. Zapisuje parametr do bazy.
     *
     * @param time24Mode
     */
    protected void setTime24Mode(boolean time24Mode) {
        // The mode is frozen while the timer runs, so a caller that stops the timer must call
        // setActive(false) before resetting the mode.
        if (isActive) {
            // Nie mozna zmienic czasu, gdy sa wlaczone timery
            return;
        }
        this.time24Mode = time24Mode;

        addProperty(new String[]{timerId, "TIME24_MODE"}, time24Mode);
    }

    /**
     * Setter czasem 45h. Zapisuje parametr do bazy.
     *
     * @param time45Mode
     */
    protected void setTime45Mode(boolean time45Mode) {
        if (isActive) {
            // Nie mozna zmienic czasu, gdy sa wlaczone timery
            return;
        }
        this.time45Mode = time45Mode;

        addProperty(new String[]{timerId, "TIME45_MODE"}, time45Mode);
    }

    /**
     * Setter animacji przycisku. Zapisuje parametr do bazy.
     *
     * @param animationRunning
     */
    protected void setAnimationRunning(boolean animationRunning) {
        // Persisted so initTimerPreferences can restore the animation state when the fragment is
        // recreated.
        this.isAnimationRunning = animationRunning;

        addProperty(new String[]{timerId, "IS_BUTTON_ANIMATION_RUNNING"}, animationRunning);
    }

    /**
     * Setter animacji przycisku. Zapisuje parametr do bazy.
     *
     * @param animationCancelled
     */
    protected void setAnimationCancelled(boolean animationCancelled) {
        this.isAnimationCancelled = animationCancelled;

        addProperty(new String[]{timerId, "IS_BUTTON_ANIMATION_CANCELLED"}, animationCancelled);
    }

    /**
     * Zwraca czas zakonczenia 24h.
     */
    protected long getEndTime24() {
        return endTime24;
    }

    /**
     * Ustawia czas zakonczenia 24h i wyswietla go.
     *
     * @param endTime
     */
    protected void setEndTime24(long endTime) {
        this.endTime24 = endTime;
        // Zero is the sentinel for no end time and blanks the label instead of formatting the
        // epoch.
        if (endTime == 0) {
            textEndTime24.setText("");
        } else {
            textEndTime24.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
        }
    }

    @Override
    protected void setEndTime(long endTime) {
        // The base class receives the value first, then the 45 h label is filled with the same
        // zero-means-blank rule as setEndTime24.
        super.setEndTime(endTime);
        if (endTime == 0) {
            textEndTime45.setText("");
        } else {
            textEndTime45.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_wb, container, false);

        initBroadcast();

        // The id prefixes every persisted property of this fragment, so it must be set before any
        // setter calls addProperty.
        setTimerId("WB");

        // A stored drive mode of 0 marks the whole timer layout as selected, and a missing
        // property leaves it unselected.
        String driveMode = PersistantStorage.getProperty("DRIVE_MODE");
        if (driveMode != null && Integer.valueOf(driveMode) == 0) {
            PercentRelativeLayout layout = view.findViewById(R.id.timer_fragment_layout);
            layout.setSelected(true);
        }

        buttonWB = view.findViewById(R.id.wb_button);
        // The button background defined in the layout must be an AnimationDrawable or this cast
        // fails.
        buttonWBAnimation = (AnimationDrawable) buttonWB.getBackground();
        buttonWBAnimation.setVisible(true, false);

        layout24 = view.findViewById(R.id.wb_layout_24);
        text24 = view.findViewById(R.id.wb_text24);
        textTotalTime = view.findViewById(R.id.total_time_text);
        textEndTime24 = view.findViewById(R.id.textview_fragment_wb_end_time24);
        progress24 = view.findViewById(R.id.wb_progressbar24);
        button24 = view.findViewById(R.id.wb_button24);
        progress24.setSelected(true);
        button24.setEnabled(true);

        layout45 = view.findViewById(R.id.wb_layout_45);
        text45 = view.findViewById(R.id.wb_text45);
        textTotalTime45 = view.findViewById(R.id.total_time_text45);
        textEndTime45 = view.findViewById(R.id.textview_fragment_wb_end_time45);
        progress45 = view.findViewById(R.id.wb_progressbar45);
        button45 = view.findViewById(R.id.wb_button45);
        button45.setEnabled(true);

        layoutReminder = view.findViewById(R.id.wb_layout_reminder);
        buttonReminder = view.findViewById(R.id.wb_button_reminder);

        layoutAlert = view.findViewById(R.id.wb_layout_alert);
        buttonAlert = view.findViewById(R.id.wb_button_alert);

        //Ustawienie OnTouchListener dla przycisku startu
        View.OnTouchListener onTouchListener = createOnTouchListener(new Runnable() {
            @Override
            public void run() { // onStart
                // A user press stops any broadcast-driven animation and marks it cancelled, so
                // start broadcasts are ignored until a stop broadcast arrives.
                if (buttonWBAnimation.isRunning()) {
                    // Zatrzymaj animacje
                    buttonWBAnimation.stop();
                    setAnimationRunning(false);
                    setAnimationCancelled(true);
                }

                // When already active, the press toggles pause. onRestTimerActive gets true on
                // resume and false on pause, and the static frame follows the same flag.
                if (isActive != null && isActive) { // Jesli timer jest aktywny
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                    // Zatrzymaj animacje przycisku lub wlacz
                    buttonWB.setSelected(!isPaused);
                    buttonWBAnimation.selectDrawable(isPaused ? 0 : 1);
                } else {
                    // Starting from the main button leaves both mode flags untouched, normally
                    // false, so updateUI shows the combined 24/45 view.
                    onRestTimerActive(true);
                    setActive(true);

                    buttonWB.setSelected(true);
                    //Wlaczenie animacji przycisku
                    buttonWBAnimation.selectDrawable(1);
                    // Wyssianie przyciskow 24/45
                    button24.setEnabled(false);
                    button45.setEnabled(false);
                }
            }
        }, new Runnable() {
            public void run() { // onStop
                // setActive(false) runs before each mode setter because those setters return early
                // while the timer is active. Resetting the mode restores the combined view.
                if (time24Mode) {
                    setActive(false);
                    setTime24Mode(false); // Skoncz timer rezygnujac ze zmiany trybu pracy
                    updateUI();
                } else if (time45Mode) {
                    setActive(false);
                    setTime45Mode(false); // Skoncz timer rezygnujac ze zmiany trybu pracy
                    updateUI();
                }

                // Captures the state before deactivating, so onRestTimerActive(false) is sent only
                // on a real active-to-inactive change of an unpaused timer.
                boolean wasActive = isActive;
                setActive(false);

                if (wasActive != isActive && !isActive && !isPaused) {
                    onRestTimerActive(false);
                }
                // clearProperties runs after the mode setters, and the setAnimationRunning and
                // setAnimationCancelled calls below write their flags again afterwards.
                clearProperties();

                buttonWBAnimation.selectDrawable(0);
                updateUI();

                // Aktywacja przyciskow 24/45
                button24.setEnabled(true);
                button45.setEnabled(true);

                if (buttonWBAnimation.isRunning()) {
                    // Zatrzymaj animacje
                    buttonWBAnimation.stop();
                    setAnimationRunning(false);
                    setAnimationCancelled(true);
                } else {
                    // Re-stores the current cancelled flag so it is persisted even when the
                    // animation was not running.
                    setAnimationCancelled(isAnimationCancelled);
                }
            }
        }, true);


        buttonWB.setOnTouchListener(onTouchListener);

        // The same runnable is given to both touch callbacks of the 24 h bar, so each callback
        // either starts the timer in 24 h mode or toggles pause.
        Runnable runnableStartStop = new Runnable() {
            @Override
            public void run() { // onStart
                if (isActive != null && isActive) { // Jesli timer jest aktywny
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                    // Zatrzymaj animacje przycisku lub wlacz
                    buttonWB.setSelected(!isPaused);
                    buttonWBAnimation.selectDrawable(isPaused ? 0 : 1);
                } else {
                    onRestTimerActive(true);
                    // The mode is set before setActive(true), since setTime24Mode ignores changes
                    // once the timer is active.
                    setTime24Mode(true);
                    setActive(true);
                    updateUI(); // Przelacz/Pokaz elementy UI 24/45

                    // Wyssianie przyciskow 24/45
                    button24.setEnabled(false);
                    button45.setEnabled(false);

                    buttonWB.setSelected(true);
                    buttonWBAnimation.selectDrawable(1);
                }
            }
        };

        onTouchListener = createOnTouchListener(runnableStartStop, runnableStartStop, true);
        button24.setOnTouchListener(onTouchListener);

        // Same flow as the 24 h bar, but it locks the timer into 45 h mode.
        runnableStartStop = new Runnable() {
            @Override
            public void run() {
                if (isActive != null && isActive) { // Jesli timer jest aktywny
                    setPaused(!isPaused);
                    onRestTimerActive(!isPaused);
                    // Zatrzymaj animacje przycisku lub wlacz
                    buttonWB.setSelected(!isPaused);
                    buttonWBAnimation.selectDrawable(isPaused ? 0 : 1);
                } else {
                    onRestTimerActive(true);
                    setTime45Mode(true);
                    setActive(true);
                    updateUI(); // Przelacz/Pokaz elementy UI 24/45

                    // Wyssianie przyciskow 24/45
                    button24.setEnabled(false);
                    button45.setEnabled(false);

                    buttonWB.setSelected(true);
                    buttonWBAnimation.selectDrawable(1);
                }
            }
        };
        onTouchListener = createOnTouchListener(runnableStartStop, runnableStartStop, true);
        button45.setOnTouchListener(onTouchListener);

        initDebugButtons(App.isDebug());
        // Draws the initial state so labels and bars reflect the restored time before any user
        // input.
        updateUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        timeWarning = App.isDebug() ? 10 * 1000 : timeWarning * 60 * 1000; // 10 sekund w trybie debug, inaczej minuty na milisekundy
    }

    /**
     * Aktualizacja UI WB.
     */
    @Override
    protected void updateUI() {
        // The total is written to the label of the visible bar: the 45 h label in 45 h mode and
        // the 24 h label otherwise.
        final long totalTime = calculateTime();
        if (time45Mode) {
            textTotalTime45.setText(formatTime(totalTime));
        } else {
            textTotalTime.setText(formatTime(totalTime));
        }

        // Zablokuj paski 24/45, gdy timer juz liczyl czas
        if (totalTime > 0) {
            // Once any time has been counted the 24/45 bars stay disabled, so the mode cannot be
            // switched mid-cycle. The stop path re-enables them.
            button24.setEnabled(false);
            button45.setEnabled(false);
        }

        progress24.setEnabled(!time24Mode);
        progress45.setSelected(time45Mode);
        progress45.setEnabled(!time45Mode);

        // The animation runs only when a broadcast started it and the user has not cancelled it.
        // Otherwise the static frame mirrors the active, unpaused state.
        if (isAnimationRunning && !isAnimationCancelled) {
            buttonWBAnimation.start();
        } else {
            buttonWBAnimation.selectDrawable(isActive() && !isPaused() ? 1 : 0);
            buttonWBAnimation.stop();
        }

        // Single-limit modes hand off to runMode24 or runMode45, and the combined view follows.
        if (time24Mode) {
            runMode24(totalTime);
        } else if (time45Mode) {
            runMode45(totalTime);
        } else {
            layout24.setVisibility(View.VISIBLE);
            ViewUtils.changeProgressStyle(getContext(), progress24, ViewUtils.ProgressStyleEnum.START);
            ViewUtils.changeLayoutWidth(null, layout24, 0.6f);

            layout45.setVisibility(View.VISIBLE);
            textTotalTime45.setVisibility(View.GONE);
            ViewUtils.changeProgressStyle(getContext(), progress45, ViewUtils.ProgressStyleEnum.END);
            ViewUtils.changeLayoutWidth(null, layout45, 0.4f);
            // The three ranges split elapsed time into before 24 h, between 24 h and 45 h, and at
            // or past 45 h, which covers every value because time24 < time45.
            if (totalTime < time24) {
                text24.setText(formatTime(time24 - totalTime));
                text45.setText(formatTime(time45 - totalTime));

                if (isActive != null && isPaused != null && isActive && !isPaused) {
                    // End times are projected from now only while counting, so paused or stopped
                    // timers keep their previous values.
                    setEndTime24(System.currentTimeMillis() + (time24 - totalTime));
                    setEndTime(System.currentTimeMillis() + (time45 - totalTime));
                    if (getContext() != null) {
                        textEndTime45.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    }
                }

                // Percent of the 24 h stage. For example, 6 h elapsed gives 21600000 * 100 /
                // 86400000 = 25.
                progress24.setProgress(Math.round((float) totalTime * 100 / (float) time24));
                progress45.setProgress(0);

                button24.setSelected(false);
                button45.setSelected(false);

                layoutReminder.setVisibility(View.GONE);
                layoutAlert.setVisibility(View.GONE);
            } else if (totalTime < time45 && totalTime >= time24) {
                text24.setText(formatTime(0));
                text45.setText(formatTime(time45 - totalTime));

                if (isActive != null && isPaused != null && isActive && !isPaused) {
                    setEndTime24(0);
                    setEndTime(System.currentTimeMillis() + (time45 - totalTime));
                    textEndTime45.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }

                // The 45 h bar shows only the part after 24 h. At 30 h elapsed, (108000000 -
                // 86400000) * 100 / 75600000 = 28.57, which rounds to 29.
                progress24.setProgress(100);
                // Oblicz jaki procent przejechal przedzial czasu od doby do 45h
                progress45.setProgress(Math.round((float) (totalTime - time24) * 100 / (float) (time45 - time24)));

                button24.setSelected(true);
                button45.setSelected(false);

                layoutReminder.setVisibility(View.VISIBLE);
                buttonReminder.setText(formatTime(time45 - totalTime));
                layoutAlert.setVisibility(View.GONE);
            } else if (totalTime >= time45) {
                text24.setText(formatTime(0));
                text45.setText(formatTime(0));
                setEndTime24(0);
                setEndTime(0);

                progress24.setProgress(100);
                progress45.setProgress(100);

                button24.setSelected(true);
                button45.setSelected(true);

                layoutReminder.setVisibility(View.GONE);
                layoutAlert.setVisibility(View.VISIBLE);
                buttonAlert.setText(formatTime(calculateTime()));
            }
            progress45.setSelected(beepEnd24);
        }
    }

    /**
     * Interface dla Timera w trybie 24h.
     *
     * @param totalTime - calkowity czas uplynionego czasu timera wb.
     */
    private void runMode24(final long totalTime) {
        // 24 h mode hides the 45 h bar and widens the 24 h bar to the full row.
        layout45.setVisibility(View.GONE);
        textTotalTime.setVisibility(View.VISIBLE);
        ViewUtils.changeLayoutWidth(getContext(), layout24, 1.0f);
        ViewUtils.changeProgressStyle(getContext(), progress24, ViewUtils.ProgressStyleEnum.FULL);

        // Unlike the combined view, passing 24 h here goes straight to the alert, and the reminder
        // panel is not touched in that branch.
        if (totalTime < time24) {
            text24.setText(formatTime(time24 - totalTime));

            if (isActive != null && isPaused != null && isActive && !isPaused) {
                setEndTime24(System.currentTimeMillis() + (time24 - totalTime));
            }

            progress24.setProgress(Math.round((float) totalTime * 100 / (float) time24));

            button24.setSelected(false);
            beepEnd24 = false;

            layoutReminder.setVisibility(View.GONE);
            layoutAlert.setVisibility(View.GONE);
        } else {
            text24.setText(formatTime(0));
            setEndTime24(0);

            progress24.setProgress(100);

            button24.setSelected(true);

            layoutAlert.setVisibility(View.VISIBLE);
            buttonAlert.setText(formatTime(calculateTime()));
        }
    }

    /**
     * Interface dla Timera w trybie 45h.
     *
     * @param totalTime - calkowity czas uplynionego czasu timera wb.
     */
    private void runMode45(final long totalTime) {
        // 45 h mode hides the 24 h bar. Its end label is red here from the start, the same colour
        // the combined view uses only after 24 h.
        layout24.setVisibility(View.GONE);
        textTotalTime45.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            textEndTime45.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }
        ViewUtils.changeLayoutWidth(getContext(), layout45, 1.0f);
        ViewUtils.changeProgressStyle(getContext(), progress45, ViewUtils.ProgressStyleEnum.FULL);

        if (totalTime < time45) { // Czas do konca 45h
            text45.setText(formatTime(time45 - totalTime));

            if (isActive != null && isPaused != null && isActive && !isPaused) {
                setEndTime(System.currentTimeMillis() + (time45 - totalTime));
            }

            button45.setSelected(false);

            // Percent is taken against the full 45 h here, not the span after 24 h. At 9 h
            // elapsed, 32400000 * 100 / 162000000 = 20.
            progress45.setProgress(Math.round((float) totalTime * 100 / (float) time45));

            layoutAlert.setVisibility(View.GONE);
        } else { // Czas pracy 45 godzin przekroczony

            text45.setText(formatTime(0));
            setEndTime(0);

            progress45.setProgress(100);

            button45.setSelected(true);

            layoutAlert.setVisibility(View.VISIBLE);
            buttonAlert.setText(formatTime(calculateTime()));
        }
    }

    /**
     * Funkcja bedaca subscriberem na eventy rozglaszane przez rozne timery dla koordynowania calego cyklu.
     *
     * @param context - aplikacyjny kontekst.
     * @param intent  - intencja z parametrami, co aplikacja ma zrobic.
     */
    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive after the fragment is detached, so returning early avoids touching
        // views and getContext() while not added.
        if (!isAdded()) {
            return;
        }

        super.onReceive(context, intent);

        // End times are only meaningful while counting, so both labels are blanked whenever the
        // timer is not known to be active and unpaused.
        if (isActive == null || isPaused == null || !isActive || isPaused) {
            textEndTime24.setText("");
            textEndTime45.setText("");
        }

        final String intentAction = intent.getAction();

        if (intentAction.equals("com.quasanor.tachografBUTTON_WB_ANIMATE")) {
            // A stop request also clears the user's cancel flag, so the next start broadcast can
            // run the animation again.
            if (intent.getBooleanExtra(EXTRA_WB_TIMER_ANIMATION_STOP, true)) {
                setAnimationCancelled(false);
                buttonWBAnimation.stop();
                setAnimationRunning(false);
                buttonWBAnimation.selectDrawable(isActive && !isPaused ? 1 : 0);
            } else if (!isAnimationRunning && !isAnimationCancelled) {
                buttonWBAnimation.start();
                setAnimationRunning(true);
            }
            updateUI();
        }
    }

    @Override
    protected void initTimerPreferences() {
        super.initTimerPreferences();

        // Boolean.valueOf(String) returns true only for "true", ignoring case, so a missing or
        // unset property restores as false.
        time24Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME24_MODE")));
        time45Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "TIME45_MODE")));
        isAnimationRunning = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_BUTTON_ANIMATION_RUNNING")));
        isAnimationCancelled = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId, "IS_BUTTON_ANIMATION_CANCELLED")));
    }
}
