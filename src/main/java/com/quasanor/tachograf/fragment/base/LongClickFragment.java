/*
 * Turns a press on a timer view into actions by how long it is held: a release between one and
 * three seconds runs the short-click action, a longer hold runs the long-click action, and a tone
 * and beeps mark the press and its thresholds. A double tap can open a dialog that edits the
 * timer's total time and, for the "DT" timer, shifts the stored weekly total to match. Small
 * helpers read the drive-timer preference and the stored drive mode.
 */
package com.quasanor.tachograf.fragment.base;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quasanor.tachograf.R;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.SoundManager;
import com.quasanor.tachograf.util.ToneUtils;
import com.quasanor.tachograf.util.ViewUtils;

public abstract class LongClickFragment extends TimerFragment
{
    /**
     * Beeps are posted on this handler when a press starts and removed on release or cancel.
     */
    protected Handler mHandler = new Handler();
    protected long clickStartTime;
    protected SoundManager soundManager;

    protected int driveMode = 0;
    /**
     * Both thresholds are in milliseconds and compared with the time between press and release.
     */
    protected static final int SHORT_TIME_CLICK = 1000;
    protected static final int LONG_TIME_CLICK = 3000;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        soundManager = SoundManager.getInstance();
    }

    protected View.OnTouchListener createOnTouchListener(final Runnable shortClickRunnable, final Runnable longClickRunnable,
                                                         final boolean needShowTimerEditor)
    {
        return new View.OnTouchListener()
        {
            private GestureDetector gestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onDoubleTap(MotionEvent e)
                {
                    if (needShowTimerEditor) showTimeChangingDialog();
                    return super.onDoubleTap(e);
                }
            });

            Runnable beepShortRunnable;
            Runnable beepLongRunnable;

            @Override
            public boolean onTouch(View v, final MotionEvent event)
            {
                // The detector sees every event first, so a double tap is still noticed on the
                // drive-time text view, which then returns at once with no tone and no press
                // timing.
                gestureDetector.onTouchEvent(event);

                if (v.getId() == R.id.textview_fragment_wt_drive_time)
                    return true;

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        ToneUtils.getInstance(getActivity()).startTone1();
                        clickStartTime = System.currentTimeMillis();

                        // Each press keeps its runnables in these fields so release can remove
                        // exactly those posts; letting go before 1 s cancels both beeps, between 1
                        // s and 3 s only the long one.
                        beepShortRunnable = () -> ToneUtils.getInstance(getActivity()).beepShort();
                        mHandler.postDelayed(beepShortRunnable, SHORT_TIME_CLICK
                        );

                        beepLongRunnable = () -> ToneUtils.getInstance(getActivity()).beepLong();

                        mHandler.postDelayed(beepLongRunnable, LONG_TIME_CLICK);
                        break;

                    case MotionEvent.ACTION_UP:
                        ToneUtils.getInstance(getActivity()).stopTone1();

                        long cClickTime = System.currentTimeMillis();
                        // Bounds are strict: held 1500 ms runs the short action and 3200 ms the
                        // long one, while 800 ms or exactly 1000 or 3000 ms runs nothing; the
                        // notification sounds only when an action was given.
                        if (cClickTime - clickStartTime > SHORT_TIME_CLICK && cClickTime - clickStartTime < LONG_TIME_CLICK)
                        {
                            if (shortClickRunnable != null)
                            {
                                shortClickRunnable.run();
                                soundManager.playNotification();
                            }
                        } else if (cClickTime - clickStartTime > LONG_TIME_CLICK)
                        {
                            if (longClickRunnable != null)
                            {
                                longClickRunnable.run();
                                soundManager.playNotification();
                            }
                        }
                        mHandler.removeCallbacks(beepShortRunnable);
                        mHandler.removeCallbacks(beepLongRunnable);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled press runs nothing: its tone stops and its beeps never come.
                        ToneUtils.getInstance(getActivity()).stopTone1();
                        mHandler.removeCallbacks(beepShortRunnable);
                        mHandler.removeCallbacks(beepLongRunnable);
                        break;
                }

                // Consuming ACTION_DOWN is what makes the view deliver the later ACTION_UP or
                // ACTION_CANCEL to this listener.
                return true;
            }
        };
    }

    protected void showTimeChangingDialog()
    {
        // An inactive timer is started and paused at once, so it has stored state but does not run
        // while being edited.
        if (!isActive)
        {
            setActive(true);
            setPaused(true);
        }

        ViewUtils.TimeChangingCallback timeChangingCallback = (isTimePositive, resultingTime) ->
        {
            long oldTotalTime = totalTime;
            // A negative change is clamped at zero: with 20 min stored, subtracting 30 min gives 0
            // and subtracting 5 min gives 15 min.
            setTotalTime(isTimePositive ? totalTime + resultingTime : resultingTime > totalTime ? 0 : totalTime - resultingTime);

            if (timerId.equals("DT"))
            {
                String weekTotalTimeString = PersistantStorage.getProperty(
                        PersistantStorage.getPropertyName("WEEK_TIMERS", "TOTAL_TIME"));
                long weekTotalTime = (weekTotalTimeString != null) ? Long.valueOf(weekTotalTimeString) : 0;
                long timeToDeduct;
                long result;
                if (isTimePositive)
                {
                    timeToDeduct = resultingTime;
                    result = weekTotalTime + timeToDeduct;
                } else
                {
                    // The weekly total loses what the timer actually lost, capped at the weekly
                    // total itself: week 60, timer 20, subtract 30 deducts 20 leaving 40; week 10,
                    // timer 20, subtract 15 deducts 10 leaving 0.
                    if (resultingTime > oldTotalTime)
                    {
                        timeToDeduct = (weekTotalTime > oldTotalTime) ? oldTotalTime : weekTotalTime;
                        result = weekTotalTime - timeToDeduct;
                    } else
                    {
                        timeToDeduct = (weekTotalTime > resultingTime) ? resultingTime : weekTotalTime;
                        result = weekTotalTime - timeToDeduct;
                    }
                }
                addProperty(new String[]{"WEEK_TIMERS", "TOTAL_TIME"}, result);
            }
            updateUI();
        };

        // The dialog starts from the displayed time, stored total plus the current run.
        ViewUtils.createTimeChangingDialog(getContext(), getLayoutInflater(), timeChangingCallback, totalTime + elapsedTime);
    }

    protected boolean isDriveTimeEnabled()
    {
        String isDriveTimeEnabledString = PersistantStorage.getProperty("PREFERENCE_DRIVE_TIMER_ENABLED");
        // A missing key means disabled, and any stored text other than "true" in any case also
        // reads as false.
        return (isDriveTimeEnabledString != null) ? Boolean.valueOf(isDriveTimeEnabledString) : false;
    }

    protected void initDriveMode()
    {
        String driveModeString = PersistantStorage.getProperty("DRIVE_MODE");
        // A missing key gives mode 0; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        driveMode = (driveModeString != null) ? Integer.valueOf(driveModeString) : 0;
    }

    protected boolean needShowEditor()
    {
        return true;
    }
}
