/*
 * Changes the inherited start and pause rules for every timer id except "SB", which keeps the base
 * behaviour, and reports each change of running state to DriverActivity.setActiveTimersCount. On
 * resume it reloads stored state and turns the warning time into milliseconds. initDebugButtons
 * wires optional start, stop and pause buttons to the same setters.
 */
package com.quasanor.tachograf.fragment.base;

import android.view.View;
import android.widget.Button;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;

public abstract class DebugTimerFragment extends LongClickFragment
{
    protected void setActive(Boolean isActive)
    {
        if (timerId.equals("SB"))
        {
            super.setActive(isActive);
            return;
        }

        // The count is reported only when the flag actually changes; a flag not yet loaded (null)
        // also counts as a change.
        if (this.isActive != isActive) DriverActivity.setActiveTimersCount(isActive);

        this.isActive = isActive;
        setPaused(false);
        // setPaused(false) has just stamped startTime, so the counters are cleared here and
        // restamped below only for an active timer; an inactive one stays at zero.
        if (startTime != 0)
        {
            setStartTime(0);
            setElapsedTime(0);
            setTotalTime(0);
        }
        if (this.isActive) setStartTime(System.currentTimeMillis());

        addProperty(new String[]{timerId, "IS_ACTIVE"}, this.isActive);
    }

    protected void setPaused(Boolean isPaused)
    {
        if (timerId.equals("SB"))
        {
            super.setPaused(isPaused);
            return;
        }

        // Pausing reports false and resuming reports true, again only on an actual change.
        if (this.isPaused != isPaused) DriverActivity.setActiveTimersCount(!isPaused);

        this.isPaused = isPaused;
        setTotalTime(totalTime + elapsedTime);
        setElapsedTime(0);
        if (!this.isPaused) setStartTime(System.currentTimeMillis());
        if (getTimerButton() != null) getTimerButton().setSelected(isActive && !this.isPaused);

        addProperty(new String[]{timerId, "IS_PAUSED"}, this.isPaused);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        initTimerPreferences();
        // initTimerPreferences has just reloaded the stored minutes, so the conversion never
        // compounds across resumes: the default 30 becomes 30 × 60 × 1000 = 1,800,000 ms, while
        // App.isDebug() forces 7000 ms.
        timeWarning = (App.isDebug()) ? 7000L : timeWarning * 60L * 1000L;
        updateUI();
    }

    protected void initDebugButtons(boolean isDebugButtonsVisible)
    {
        Button startButton = view.findViewById(R.id.startButton);
        Button stopButton = view.findViewById(R.id.stopButton);
        Button pauseButton = view.findViewById(R.id.pauseButton);

        if (!isDebugButtonsVisible)
        {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);

            return;
        }

        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setActive(true);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setActive(false);
                // Clearing runs after setActive(false), so even the flags that call just wrote are
                // deleted before the UI refreshes.
                clearProperties();
                updateUI();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setPaused(!isPaused);
            }
        });
    }
}
