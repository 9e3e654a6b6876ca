/*
 * Runs the calendar screen's rest-pattern switches, keeping them saved, drawn and announced to the
 * app through local broadcasts. Three pairs of 15 and 9 buttons each share one flag, and the two
 * round-10 buttons have their own flags. The 24 and 45 toggles flip together as opposites. Each
 * flag setter saves its value under a CALENDAR_SYNC key, initTimerPreferences reads them back when
 * the view is created, and updateUI copies them onto the buttons. A tick broadcast compares the
 * current week with the saved one and, when they differ, clears both round-10 flags and broadcasts
 * a time reset.
 */
package com.quasanor.tachograf.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.LongClickFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.SoundManager;

import java.util.Calendar;

public class CalendarFragment extends LongClickFragment {

    private TextView first15Button;
    private TextView first9Button;
    private TextView second15Button;
    private TextView second9Button;
    private TextView third15Button;
    private TextView third9Button;
    private TextView firstRound10Button;
    private TextView secondRound10Button;
    private TextView toggle24Button;
    private TextView toggle45Button;

    /**
     * Each flag covers both buttons of its pair, so long-pressing either the 15 or the 9 button of
     * a pair changes both.
     */
    private boolean isFirstPairSelected;
    private boolean isSecondPairSelected;
    private boolean isThirdPairSelected;
    private boolean isToggle24Selected;
    private boolean isToggle45Selected;

    private boolean isFirstRound10Selected;
    private boolean isSecondRound10Selected;
    /**
     * Week of year saved at the last round-10 change. It is zero when nothing is stored, which
     * never equals a real week because Calendar counts weeks from 1, so the first tick after a
     * fresh install triggers a reset.
     */
    private int lastWeekNumber;
    /**
     * Shared by getCurrentWeekNumber and onReceive, and set to the current time before each read.
     */
    private Calendar calendar;

    private AppCompatImageView settingsImageView;
    private AppCompatImageView soundImageView;

    private SoundManager soundmanager;

    /**
     * Sends true only when all three pairs are selected and false otherwise; it sends on every
     * call, so callers decide when a change is worth announcing.
     */
    private void updateTime13ModeOnly() {
        Intent intent = new Intent();
        intent.setAction("com.quasanor.tachografTIME13_MODE_ONLY");
        intent.putExtra("EXTRA_TIME_13_MODE_ONLY", isFirstPairSelected && isSecondPairSelected && isThirdPairSelected);
        App.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Sends nothing while drive time is disabled; otherwise the extra is true only when both
     * round-10 buttons are selected.
     */
    private void updateTime9Mode() {
        if(isDriveTimeEnabled()){
            Intent intent = new Intent();
            intent.setAction("com.quasanor.tachografTIME_9_MODE");
            intent.putExtra("TIME_9_MODE", isFirstRound10Selected && isSecondRound10Selected);
            App.getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    private void setFirstPairSelected(boolean firstPair) {
        isFirstPairSelected = firstPair;
        addProperty(new String[]{"CALENDAR_SYNC", "FIRST_PAIR"}, firstPair);
    }

    private void setSecondPairSelected(boolean secondPair) {
        isSecondPairSelected = secondPair;
        addProperty(new String[]{"CALENDAR_SYNC", "SECOND_PAIR"}, secondPair);
    }

    private void setThirdPairSelected(boolean thirdPair) {
        isThirdPairSelected = thirdPair;
        addProperty(new String[]{"CALENDAR_SYNC", "THIRD_PAIR"}, thirdPair);
    }

    /**
     * Also stamps the current week, so a later tick in the same week leaves this choice alone.
     */
    private void setFirstRound10Selected(boolean firstRound10Selected) {
        isFirstRound10Selected = firstRound10Selected;
        addProperty(new String[]{"CALENDAR_SYNC", "FIRST_ROUND_10"}, firstRound10Selected);
        setLastWeekNumber(getCurrentWeekNumber());
    }

    private void setSecondRound10Selected(boolean secondRound10Selected) {
        isSecondRound10Selected = secondRound10Selected;
        addProperty(new String[]{"CALENDAR_SYNC", "SECOND_ROUND_10"}, secondRound10Selected);
        setLastWeekNumber(getCurrentWeekNumber());
    }

    /**
     * WEEK_OF_YEAR follows the default locale's first day of week and minimal days, so the week
     * boundary used for the reset can differ between locales.
     */
    private int getCurrentWeekNumber() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    private void setToggle24Selected(boolean toggle24Selected) {
        isToggle24Selected = toggle24Selected;
        addProperty(new String[]{"CALENDAR_SYNC", "TOGGLE_24"}, toggle24Selected);
    }

    private void setToggle45Selected(boolean toggle45Selected) {
        isToggle45Selected = toggle45Selected;
        addProperty(new String[]{"CALENDAR_SYNC", "TOGGLE_45"}, toggle45Selected);
    }

    private void setLastWeekNumber(int weekNumber) {
        lastWeekNumber = weekNumber;
        addProperty(new String[]{"CALENDAR_SYNC", "LAST_WEEK_NUMBER"}, weekNumber);
    }

    /**
     * The flag is a static on DriverActivity, read elsewhere in the app, and is saved as the text
     * true or false; the icon is swapped to match.
     */
    public void setSoundDisabled(boolean isSoundDisabled){
        DriverActivity.isSoundDisabled = isSoundDisabled;
        PersistantStorage.addProperty("PREFERENCE_IS_SOUND_DISABLED", String.valueOf(isSoundDisabled));
        if(DriverActivity.isSoundDisabled){
            soundImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_off));
        } else {
            soundImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_on));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initDisableSoundButton() {
        Runnable runnable = () -> {
            soundmanager.playButtonClickSound();
            setSoundDisabled(!DriverActivity.isSoundDisabled);
            soundmanager.playButtonClickSound();
        };

        // Holding the button for a second toggles the sound
        soundImageView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The toggle runs only if the finger stays down for 1000 ms; lifting or
                    // cancelling earlier removes the pending runnable. Returning true consumes
                    // every touch event on this view.
                    mHandler.postDelayed(runnable, 1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(runnable);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return true;
        });
        //Getting sound pref from settings
        String soundProp = PersistantStorage.getProperty("PREFERENCE_IS_SOUND_DISABLED");
        // A missing preference counts as sound enabled.
        boolean soundDisabled = soundProp == null ? false : Boolean.valueOf(soundProp);
        setSoundDisabled(soundDisabled);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters below: the views must be looked up before initDisableSoundButton and
        // updateUI use them, and saved flags must be loaded before the two broadcasts so receivers
        // start from the saved state.
        view = inflater.inflate(R.layout.fragment_calendar, container, false);
        //get sound manager instance
        soundmanager = SoundManager.getInstance();
        //init broadcast receiver
        initBroadcast();
        //set timer id
        setTimerId("CALENDAR");

        first15Button = view.findViewById(R.id.calendar_button_15_1);
        first9Button = view.findViewById(R.id.calendar_button_9_1);
        second15Button = view.findViewById(R.id.calendar_button_15_2);
        second9Button = view.findViewById(R.id.calendar_button_9_2);
        third15Button = view.findViewById(R.id.calendar_button_15_3);
        third9Button = view.findViewById(R.id.calendar_button_9_3);
        firstRound10Button = view.findViewById(R.id.calendar_button_10_1);
        secondRound10Button = view.findViewById(R.id.calendar_button_10_2);
        toggle24Button = view.findViewById(R.id.calendar_toggle_24);
        toggle45Button = view.findViewById(R.id.calendar_toggle_45);
        settingsImageView = view.findViewById(R.id.settings_image_view);
        soundImageView = view.findViewById(R.id.sound_image_view);
        calendar = Calendar.getInstance();

        //init disable sound button
        initDisableSoundButton();
        //init timer properties
        initTimerPreferences();
        updateTime13ModeOnly();
        updateTime9Mode();

        View.OnLongClickListener onLongClickListener = v -> {
            soundManager.playButtonClickSound();
            // The 13-mode broadcast goes out only when the all-three result changes. For example,
            // selecting the third pair while the first two are on flips it from false to true.
            boolean wasAllSelected = isFirstPairSelected && isSecondPairSelected && isThirdPairSelected;
            onLongClickSwitch(v, !v.isSelected());
            boolean isAllSelected = isFirstPairSelected && isSecondPairSelected && isThirdPairSelected;
            if(wasAllSelected != isAllSelected){
                updateTime13ModeOnly();
            }
            updateUI();
            return false;
        };
        // Unlike the pair listener, this flips the pressed view directly, and the setter also
        // records the current week.
        View.OnLongClickListener round10OnLongClickListener = v -> {
            soundManager.playButtonClickSound();
            boolean newValue = !v.isSelected();
            v.setSelected(newValue);
            if(v.getId() == R.id.calendar_button_10_1){
                setFirstRound10Selected(newValue);
            } else if(v.getId() == R.id.calendar_button_10_2){
                setSecondRound10Selected(newValue);
            }
            updateTime9Mode();
            updateUI();
            return false;
        };
        // Either toggle first clears all three pairs, then flips both toggles from the pressed
        // view's current state. Long-pressing 45 while it is selected turns 24 on and 45 off;
        // while it is not selected it turns 24 off and 45 on.
        View.OnLongClickListener toggleOnLongClickListener = v -> {
            soundManager.playButtonClickSound();
            setFirstPairSelected(false);
            setSecondPairSelected(false);
            setThirdPairSelected(false);
            updateTime13ModeOnly();
            updateTime9Mode();
            boolean isSelected = v.isSelected();
            if(v.getId() == R.id.calendar_toggle_45){
                setToggle24Selected(isSelected);
                setToggle45Selected(!isSelected);
            } else if(v.getId() == R.id.calendar_toggle_24){
                setToggle45Selected(isSelected);
                setToggle24Selected(!isSelected);
            }
            updateUI();
            return false;
        };

        View.OnLongClickListener settingsOnLongClickListener = v -> {
            soundManager.playButtonClickSound();
            if(v.getId() == R.id.settings_image_view){
                ((DriverActivity) getActivity()).openSettingsActivity();
            } else if(v.getId() == R.id.sound_image_view){

            }
            return false;
        };

        first15Button.setOnLongClickListener(onLongClickListener);
        first9Button.setOnLongClickListener(onLongClickListener);
        second15Button.setOnLongClickListener(onLongClickListener);
        second9Button.setOnLongClickListener(onLongClickListener);
        third15Button.setOnLongClickListener(onLongClickListener);
        third9Button.setOnLongClickListener(onLongClickListener);
        firstRound10Button.setOnLongClickListener(round10OnLongClickListener);
        secondRound10Button.setOnLongClickListener(round10OnLongClickListener);
        toggle45Button.setOnLongClickListener(toggleOnLongClickListener);
        toggle24Button.setOnLongClickListener(toggleOnLongClickListener);
        settingsImageView.setOnLongClickListener(settingsOnLongClickListener);
        soundImageView.setOnLongClickListener(settingsOnLongClickListener);

        //update GUI
        updateUI();

        return view;
    }

    @Override
    protected void initTimerPreferences() {
        super.initTimerPreferences();
        isFirstPairSelected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "FIRST_PAIR")));
        isSecondPairSelected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "SECOND_PAIR")));
        isThirdPairSelected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "THIRD_PAIR")));
        isFirstRound10Selected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "FIRST_ROUND_10")));
        isSecondRound10Selected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "SECOND_ROUND_10")));
        isToggle24Selected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "TOGGLE_24")));
        isToggle45Selected = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "TOGGLE_45")));

        String lastWeekNumberValue = PersistantStorage.getProperty(PersistantStorage.getPropertyName("CALENDAR_SYNC", "LAST_WEEK_NUMBER"));
        // A stored value that is not a number would make Integer.valueOf throw here.
        lastWeekNumber = lastWeekNumberValue != null ? Integer.valueOf(lastWeekNumberValue) : 0;
        // Missing keys read as false through Boolean.valueOf, so with nothing saved the 45 toggle
        // starts selected; if both were stored true, both stay selected.
        if(!isToggle24Selected) {
            setToggle45Selected(true);
        }
    }

    /**
     * Views outside the three pairs fall through to the default and change nothing.
     */
    private void onLongClickSwitch(View v, boolean isSelected) {
        switch (v.getId()) {
            case R.id.calendar_button_15_1:
            case R.id.calendar_button_9_1:
                setFirstPairSelected(isSelected);
                break;
            case R.id.calendar_button_15_2:
            case R.id.calendar_button_9_2:
                setSecondPairSelected(isSelected);
                break;
            case R.id.calendar_button_15_3:
            case R.id.calendar_button_9_3:
                setThirdPairSelected(isSelected);
                break;
            default:
        }
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the fragment is not attached are ignored, because the
        // handling below redraws views and resets saved state.
        if(!isAdded()){
            return;
        }
        super.onReceive(context, intent);
        String action = intent.getAction();
        if(action.equals("com.quasanor.tachografTICK")){
            calendar.setTimeInMillis(System.currentTimeMillis());
            int weekNumber = getCurrentWeekNumber();
            // A new week has started, including the wrap-around at the start of a year
            boolean needUpdate = weekNumber != lastWeekNumber;
            if(needUpdate){
                // The setters re-stamp lastWeekNumber with the current week, so the reset fires
                // once per week change.
                setFirstRound10Selected(false);
                setSecondRound10Selected(false);
                updateTime9Mode();
                updateUI();
                App.getLocalBroadcastManager().sendBroadcast(new Intent("com.quasanor.tachografTIME_RESET"));
            }
        }
    }

    /**
     * Only mirrors the flags onto the views; it changes no state and sends no broadcast.
     */
    @Override
    protected void updateUI() {
        first15Button.setSelected(isFirstPairSelected);
        first9Button.setSelected(isFirstPairSelected);
        second15Button.setSelected(isSecondPairSelected);
        second9Button.setSelected(isSecondPairSelected);
        third15Button.setSelected(isThirdPairSelected);
        third9Button.setSelected(isThirdPairSelected);
        firstRound10Button.setSelected(isFirstRound10Selected);
        secondRound10Button.setSelected(isSecondRound10Selected);
        toggle24Button.setSelected(isToggle24Selected);
        toggle45Button.setSelected(isToggle45Selected);
    }
}
