/*
 * Keeps a calendar screen's six selectable buttons in step with persistent storage: four
 * independent "10" markers and a "2-4"/"4-5" toggle pair. Each state lives in a boolean field and
 * is also written under the CALENDAR_SYNC group through addProperty. onCreateView binds the views,
 * loads stored state through initTimerPreferences, attaches the long-click listeners and paints
 * once with updateUI. Listeners change state through the setters and then call updateUI, which
 * copies the fields onto the views. On each tick broadcast, the current week is compared with the
 * stored lastWeekNumber, and a change clears all four "10" markers.
 */
package com.quasanor.tachograf.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.LongClickFragment;
import com.quasanor.tachograf.util.PersistantStorage;

import java.util.Calendar;

/**
 * Fragment for second calendar mode.
 * 2 toggle-buttons for "2-4" / "4-5" switching
 * 4 simple "10" buttons, reset when a new week begins
 */
public class CalendarSecondModeFragment extends LongClickFragment {
    private TextView firstRound10Button;
    private TextView secondRound10Button;
    private TextView thirdRound10Button;
    private TextView fourthRound10Button;
    private TextView toggle24Button;
    private TextView toggle45Button;
    /**
     * The two toggle flags are kept opposite by the toggle listener; initTimerPreferences switches
     * "4-5" on whenever "2-4" is off.
     */
    private boolean isToggle45Selected;
    private boolean isToggle24Selected;
    private boolean isFirstRound10Selected;
    private boolean isSecondRound10Selected;
    private boolean isThirdRound10Selected;
    private boolean isFourthRound10Selected;
    /**
     * Shared scratch calendar created in onCreateView; getCurrentWeekNumber overwrites its time,
     * so it must exist before any "10" setter or tick handling runs.
     */
    private Calendar calendar;
    /**
     * Week of year when a "10" button last changed, or 0 when nothing is stored; every change,
     * including the weekly reset, restamps it, so the reset fires once per new week.
     */
    private int lastWeekNumber;

    /**
     * Set first "10" button state to "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setFirstRound10Selected(boolean selected) {
        // Stamping the current week here ties the reset to the last change: marked in week 12, the
        // first tick seen in week 13 clears all four markers and stores 13.
        isFirstRound10Selected = selected;
        addProperty(new String[]{"CALENDAR_SYNC", "FIRST_ROUND_10"}, selected);
        setLastWeekNumber(getCurrentWeekNumber());
    }

    /**
     * Set second "10" button state to "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setSecondRound10Selected(boolean selected) {
        isSecondRound10Selected = selected;
        addProperty(new String[]{"CALENDAR_SYNC", "SECOND_ROUND_10"}, selected);
        setLastWeekNumber(getCurrentWeekNumber());
    }

    /**
     * Set third "10" button state to "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setThirdRound10Selected(boolean selected) {
        isThirdRound10Selected = selected;
        addProperty(new String[]{"CALENDAR_SYNC", "THIRD_ROUND_10"}, selected);
        setLastWeekNumber(getCurrentWeekNumber());
    }


    /**
     * Set fourth "10" button state to "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setFourthRound10Selected(boolean selected) {
        isFourthRound10Selected = selected;
        addProperty(new String[]{"CALENDAR_SYNC", "FOURTH_ROUND_10"}, selected);
        setLastWeekNumber(getCurrentWeekNumber());
    }

    /**
     * Get current week number.
     *
     * @return week number.
     */
    private int getCurrentWeekNumber() {
        // WEEK_OF_YEAR follows the default locale's week rules, and a year rollover such as 52 to
        // 1 also counts as a change.
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Update "2-4" button state to "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setToggle24Selected(boolean selected) {
        // Unlike the "10" setters, the toggle setters leave lastWeekNumber alone, so the weekly
        // reset never touches the pair.
        isToggle24Selected = selected;
        addProperty(new String[]{"CALENDAR_SYNC", "TOGGLE_24"}, selected);
    }

    /**
     * Update "4-5" button state to "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setToggle45Selected(boolean selected) {
        isToggle45Selected = selected;
        addProperty(new String[]{"CALENDAR_SYNC", "TOGGLE_45"}, selected);
    }

    /**
     * Set number of the week when the buttons were changed last time.
     *
     * @param weekNumber number of week when the buttons were changed last time.
     */
    private void setLastWeekNumber(int weekNumber) {
        lastWeekNumber = weekNumber;
        addProperty(new String[]{"CALENDAR_SYNC", "LAST_WEEK_NUMBER"}, weekNumber);
    }

    /**
     * Store first pair state as "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setFirstPairSelected(boolean selected) {
        // Writes storage only; no field or view in this class mirrors the pair flags.
        addProperty(new String[]{"CALENDAR_SYNC", "FIRST_PAIR"}, selected);
    }

    /**
     * Store second pair state as "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setSecondPairSelected(boolean selected) {
        addProperty(new String[]{"CALENDAR_SYNC", "SECOND_PAIR"}, selected);
    }

    /**
     * Store third pair state as "selected"/"unselected".
     *
     * @param selected new state.
     */
    private void setThirdPairSelected(boolean selected) {
        addProperty(new String[]{"CALENDAR_SYNC", "THIRD_PAIR"}, selected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the inherited view field.
        view = inflater.inflate(R.layout.fragment_calendar_second_mode, container, false);
        initBroadcast();
        setTimerId("CALENDAR_SECOND_MODE");

        firstRound10Button = view.findViewById(R.id.calendar_button_10_1);
        secondRound10Button = view.findViewById(R.id.calendar_button_10_2);
        thirdRound10Button = view.findViewById(R.id.calendar_button_10_3);
        fourthRound10Button = view.findViewById(R.id.calendar_button_10_4);
        toggle24Button = view.findViewById(R.id.calendar_toggle_24);
        toggle45Button = view.findViewById(R.id.calendar_toggle_45);
        // Created before the listeners are attached, because the "10" setters need it to read the
        // week.
        calendar = Calendar.getInstance();

        initTimerPreferences();

        // Listener for "10" buttons.
        View.OnLongClickListener round10OnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                soundManager.playButtonClickSound();
                // The new state comes from the view's selected flag, which updateUI keeps equal to
                // the matching field; the view flips at once, then the setter persists it and
                // stamps the week.
                boolean isNewState = !v.isSelected();
                v.setSelected(isNewState);

                // Only the four "10" ids are routed; any other view falls to default and only has
                // its view flag flipped before updateUI redraws it.
                switch (v.getId()) {
                    case R.id.calendar_button_10_1: {
                        setFirstRound10Selected(isNewState);
                    } break;
                    case R.id.calendar_button_10_2: {
                        setSecondRound10Selected(isNewState);
                    } break;
                    case R.id.calendar_button_10_3: {
                        setThirdRound10Selected(isNewState);
                    } break;
                    case R.id.calendar_button_10_4: {
                        setFourthRound10Selected(isNewState);
                    } break;
                    default: break;
                }

                updateUI();
                // Returning false reports the long click as not consumed.
                return false;
            }
        };

        // Listener for "toggle" buttons.
        View.OnLongClickListener toggleLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                soundManager.playButtonClickSound();

                // Reset "pairs chain".
                setFirstPairSelected(false);
                setSecondPairSelected(false);
                setThirdPairSelected(false);

                // Each press swaps the pair whichever button is pressed: with 2-4 off and 4-5 on,
                // pressing 4-5 (wasSelected true) or 2-4 (wasSelected false) both end with 2-4 on
                // and 4-5 off.
                boolean wasSelected = v.isSelected();

                if (v.getId() == R.id.calendar_toggle_45) {
                    setToggle24Selected(wasSelected);
                    setToggle45Selected(!wasSelected);
                } else if (v.getId() == R.id.calendar_toggle_24) {
                    setToggle45Selected(wasSelected);
                    setToggle24Selected(!wasSelected);
                }

                updateUI();
                return false;
            }
        };

        firstRound10Button.setOnLongClickListener(round10OnLongClickListener);
        secondRound10Button.setOnLongClickListener(round10OnLongClickListener);
        thirdRound10Button.setOnLongClickListener(round10OnLongClickListener);
        fourthRound10Button.setOnLongClickListener(round10OnLongClickListener);
        toggle45Button.setOnLongClickListener(toggleLongClickListener);
        toggle24Button.setOnLongClickListener(toggleLongClickListener);
        updateUI();
        return view;
    }

    @Override
    protected void initTimerPreferences() {
        // Base preferences are loaded before this screen's keys.
        super.initTimerPreferences();

        // Boolean.valueOf yields false for null or any text other than "true" (case ignored), so
        // missing keys read as unselected.
        isFirstRound10Selected =
                Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                        "CALENDAR_SYNC", "FIRST_ROUND_10")));

        isSecondRound10Selected =
                Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                        "CALENDAR_SYNC", "SECOND_ROUND_10")));

        isThirdRound10Selected =
                Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                        "CALENDAR_SYNC", "THIRD_ROUND_10")));

        isFourthRound10Selected =
                Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                        "CALENDAR_SYNC", "FOURTH_ROUND_10")));

        isToggle24Selected =
                Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                        "CALENDAR_SYNC", "TOGGLE_24")));

        isToggle45Selected =
                Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                        "CALENDAR_SYNC", "TOGGLE_45")));

        String lastWeekNumberStored = PersistantStorage.getProperty(PersistantStorage.getPropertyName(
                "CALENDAR_SYNC", "LAST_WEEK_NUMBER"));
        // A missing value becomes 0, which matches no real week, so the first tick on fresh
        // storage runs the reset and stores the current week. Stored text that is not an integer
        // makes Integer.valueOf throw.
        lastWeekNumber = lastWeekNumberStored != null ? Integer.valueOf(lastWeekNumberStored) : 0;

        // On fresh storage both toggles read false, so "4-5" becomes the persisted default.
        if (!isToggle24Selected) {
            setToggle45Selected(true);
        }
    }

    @Override
    protected void onReceive(Context context, Intent intent) {

        // Ticks that arrive while the fragment is not attached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }

        super.onReceive(context, intent);

        if (intent.getAction().equals("com.quasanor.tachografTICK")) {
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Reset the "10" buttons when a new week has begun.
            if ((getCurrentWeekNumber()) != lastWeekNumber) {
                // Each setter restamps lastWeekNumber with the current week, so later ticks in the
                // same week compare equal and skip the reset.
                setFirstRound10Selected(false);
                setSecondRound10Selected(false);
                setThirdRound10Selected(false);
                setFourthRound10Selected(false);
                updateUI();
            }
        }

    }

    /**
     * Pushes the fields onto the views and reads no storage, so it must follow any field change to
     * keep the screen current.
     */
    @Override
    protected void updateUI() {
        firstRound10Button.setSelected(isFirstRound10Selected);
        secondRound10Button.setSelected(isSecondRound10Selected);
        thirdRound10Button.setSelected(isThirdRound10Selected);
        fourthRound10Button.setSelected(isFourthRound10Selected);
        toggle24Button.setSelected(isToggle24Selected);
        toggle45Button.setSelected(isToggle45Selected);
    }
}
