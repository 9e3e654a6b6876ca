package com.quasanor.tachograf.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.SyncTimerFragment;
import com.quasanor.tachograf.util.StringUtils;

import java.util.Date;

/**
 * <b>WTSecondModeFragment</b> represents the WT timer with a 21 hours limit.
 * The main responsibilities of this fragment are to handle user interaction and update ui accordingly.
 * <p/>
 * <b>On startup</b> the following items are the active screen elements:
 * <ol>
 * <li>The main large button which represents the WT timer.</li>
 * <li>21 hours button</li>
 * </ol>
 * <b>The 21 hours button</b> is a disabled-looking button next to the progress bar.<br />
 * It reacts to touches like the main large button.<br />
 * <p/>
 * <b>The main large button</b> is actually an {@link ImageButton} with custom {@link View.OnTouchListener}
 * which recognizes short and long clicks.<br />
 * <ul>
 * <li>Short click triggers the {@link WTSecondModeFragment#shortClick()}.<br />
 * If the timer is active, it pauses/resumes, otherwise it activates the timer.</li>
 * <li>Long click triggers the {@link WTSecondModeFragment#longClick()}.<br />
 * If the timer is active, it deactivates the timer by clearing all the properties.<br />
 * Additionally, it broadcasts an intent to stop the daily break timer animation.</li>
 * </ul>
 */

public class WTSecondModeFragment extends SyncTimerFragment {

    // 21 hours limit (21 seconds in debug)
    private long time21 = App.isDebug() ? 1000 * 21 : 1000 * 60 * 60 * 21;

    // UI elements
    private ImageButton    buttonWT;
    private TextView       text21;
    private TextView       textTotalTime;
    private TextView       textEndTime21;
    private Button         buttonAlert;
    private PercentRelativeLayout layout21;
    private PercentRelativeLayout layoutAlert;
    private PercentRelativeLayout layoutWarning;
    private ProgressBar progress21;
    private TextView    button21;
    private ImageView   imageViewWarning;

    // Animation
    private AnimationDrawable warningAnimation;
    private AnimationDrawable alertAnimation;

    /**
     * Sets the end time of the timer.
     * If the value is 0, then the text is empty, otherwise a formatted endTime is set as text.
     *
     * @param endTime - time to be set as end time.
     */
    @Override
    protected void setEndTime(long endTime) {
        super.setEndTime(endTime);
        if (endTime == 0) {
            textEndTime21.setText("");
        } else {
            textEndTime21.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
        }
    }

    /**
     * Inflates the {@link R.layout#fragment_wt_second_mode} layout.
     * Initializes all of its UI elements.
     *
     * @param inflater           - The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          - This is the parent view that the fragment's
     *                           UI should be attached to. The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState - If non-null, this fragment is being re-constructed
     *                           from a previous saved state.
     * @return Returns the root view for the layout specified by the resource.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored before any setter runs because setTimerId, initBroadcast and updateUI
        // below all work on the inflated layout.
        view = inflater.inflate(R.layout.fragment_wt_second_mode, container, false);

        // Init
        setTimerSyncId("WT_SYNC");
        initBroadcast();
        setTimerId("WT21");
        // UI elements
        buttonWT = view.findViewById(R.id.wt_button);
        layout21 = view.findViewById(R.id.wt_layout_21);
        text21 = view.findViewById(R.id.wt_text21);
        textTotalTime = view.findViewById(R.id.total_time_text);
        textEndTime21 = view.findViewById(R.id.textview_fragment_wt_second_mode_end_time21);
        progress21 = view.findViewById(R.id.wt_progressbar21);
        button21 = view.findViewById(R.id.wt_button21);
        // Make 21h item look and act as disabled button
        progress21.setSelected(true);
        progress21.setEnabled(false);
        button21.setEnabled(false);
        layoutWarning = view.findViewById(R.id.wt_layout_warning);
        imageViewWarning = view.findViewById(R.id.wt_image_warning);
        // The background drawables are cast to AnimationDrawable, so the warning image and alert
        // button layouts must use animation lists or this throws.
        warningAnimation = (AnimationDrawable) imageViewWarning.getBackground();
        layoutAlert = view.findViewById(R.id.wt_layout_alert);
        buttonAlert = view.findViewById(R.id.wt_button_alert);
        alertAnimation = (AnimationDrawable) buttonAlert.getBackground();
        // Create button click listeners
        View.OnTouchListener buttonOnTouchListener = createOnTouchListener(new Runnable() {
                                                                          @Override
                                                                          public void run() {
                                                                              shortClick();
                                                                          }
                                                                      },
                new Runnable() {
                    @Override
                    public void run() {
                        longClick();
                    }
                }, true);
        // Assign the buttonOnTouchListener to the main large button
        buttonWT.setOnTouchListener(buttonOnTouchListener);
        // Both short and long touches on the 21 hours button activate the timer,
        // or pause/resume it when it is already active
        Runnable button21Runnable = new Runnable() {
            @Override
            public void run() {
                // isActive is a Boolean and may be null before any state is stored, so null counts
                // as inactive.
                if (isActive == null || !isActive) {
                    // Start timer immediately if was inactive
                    setActive(true);
                    // updateUI runs right after activation so the end time and progress show
                    // without waiting for the next tick.
                    updateUI();
                } else {
                    shortClick();
                }
            }
        };
        // The same runnable serves short and long touches, so a long press here never deactivates
        // the timer.
        button21.setOnTouchListener(
                createOnTouchListener(button21Runnable, button21Runnable, true)
        );
        initDebugButtons(App.isDebug());
        updateUI();
        return view;
    }

    /**
     * Pauses/resumes the timer if it is active, otherwise activates it.
     */
    public void shortClick() {
        if (isActive == null || !isActive) {
            setActive(true);
        } else {
            // Toggling pause stops both animations; the next updateUI starts again whichever one
            // still applies.
            setPaused(!isPaused);
            warningAnimation.stop();
            alertAnimation.stop();
        }
    }

    /**
     * Deactivates the timer; if it was active, its properties are cleared as well.
     */
    public void longClick() {
        // On an inactive timer a long press only stores the inactive state and keeps the other
        // properties.
        if (isActive == null || !isActive) {
            setActive(false);
            updateUI();
        } else {
            setActive(false);
            clearProperties();
            // A broadcast with stop set to true halts the daily break timer animation once this
            // timer is cleared.
            updateDBTimerAnimation(true);
            updateUI();
        }
    }

    /**
     * See {@link SyncTimerFragment#getTimerButton()}.
     */
    @Override
    protected ImageButton getTimerButton() {
        return buttonWT;
    }

    /**
     * See {@link SyncTimerFragment#updateUI()}.
     * <p> It also broadcasts the daily break timer animation intent
     * when the timer has reached its maximum.
     */
    @Override
    protected void updateUI() {
        long calculatedTime = calculateTime();

        // Stop the daily break timer animation while this timer is at zero
        if (calculatedTime == 0) {
            // A zero time means the timer is reset or never ran, so the daily break animation is
            // told to stop.
            updateDBTimerAnimation(true);
        }

        textTotalTime.setText(formatTime(calculateTime()));
        if (calculatedTime < time21) {
            text21.setText(formatTime(time21 - calculatedTime));
            // The end time is recomputed only while running; a paused timer keeps the last end
            // time it had.
            if (isActive != null && isPaused != null && isActive && !isPaused)
                setEndTime(System.currentTimeMillis() + (time21 - calculatedTime));
            // Progress is a percentage of the limit: 10.5 h of 21 h gives round(50.0) = 50.
            progress21.setProgress(Math.round(calculatedTime * 100.f / time21));
            button21.setSelected(true);
            layoutAlert.setVisibility(View.GONE);
            alertAnimation.stop();
            if (time21 - calculatedTime < timeWarning) {
                // The start broadcast goes out only on the switch from hidden to shown, not on
                // every refresh inside the warning window.
                if (layoutWarning.getVisibility() == View.GONE) {
                    updateDBTimerAnimation(false);
                }
                layoutWarning.setVisibility(View.VISIBLE);
                warningAnimation.start();
            } else {
                layoutWarning.setVisibility(View.GONE);
                warningAnimation.stop();
            }
        } else {
            text21.setText(formatTime(0L));
            // Once the limit is reached there is no end time left to show, so the text is cleared.
            setEndTime(0);
            progress21.setProgress(100);
            button21.setSelected(false);
            layoutWarning.setVisibility(View.GONE);
            warningAnimation.stop();
            // isPaused is unboxed here, so it must not be null once the limit is reached.
            if (layoutAlert.getVisibility() == View.GONE && !isPaused) {
                updateDBTimerAnimation(false);
            }
            layoutAlert.setVisibility(View.VISIBLE);
            alertAnimation.start();
            // The alert button shows the overrun: 22 h elapsed against 21 h shows 1 h.
            buttonAlert.setText(formatTime(calculateTime() - time21));
        }
    }

    /**
     * Sends a local broadcast to start or stop the daily break timer animation.
     *
     * @param stop - start animation if false, stop if true.
     */
    private void updateDBTimerAnimation(boolean stop) {
        Intent intent = new Intent();
        intent.setAction("com.quasanor.tachografBUTTON_DB_ANIMATE");
        intent.putExtra("EXTRA_DB_TIMER_ANIMATION_STOP", stop);
        App.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * See the superclass implementation.
     */
    @Override
    protected void initBroadcast() {
        super.initBroadcast();
    }

    /**
     * See the superclass implementation.<br>
     * Additionally clears {@link #textEndTime21} when the timer is inactive or paused.
     */
    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive after the fragment is detached, and its views and context must not
        // be used then.
        if (!isAdded()) {
            return;
        }
        super.onReceive(context, intent);
        // An inactive or paused timer has no meaningful end time, so the text is cleared after the
        // superclass handles the broadcast.
        if (isActive == null || isPaused == null || !isActive || isPaused) {
            textEndTime21.setText("");
        }
    }
}
