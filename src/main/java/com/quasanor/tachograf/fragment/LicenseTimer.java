/*
 * Stores a license start time plus warning and end offsets in PersistantStorage; checkLicense
 * compares the seconds elapsed since the start against them and calls the listener at most once
 * per instance.
 */
package com.quasanor.tachograf.fragment;

import com.quasanor.tachograf.util.PersistantStorage;

public class LicenseTimer {
    private OnTimerListener mOnTimerListener;

    public interface OnTimerListener {
        void onWarning();
        void onEnd();
    }

    public void setTime(Long sTime, Long wTime, Long eTime) {
        PersistantStorage.setStartTime(sTime);
        PersistantStorage.setWarningTime(wTime);
        PersistantStorage.setEndTime(eTime);
    }

    public void checkLicense() {
        // currTime is in seconds, so the stored values must be seconds too: start 1000, warning
        // 50, end 100 and now 1060 give 60 elapsed and onWarning.
        Long currTime = (System.currentTimeMillis() / 1000);
        Long sTime = PersistantStorage.getStartTime();
        Long wTime = PersistantStorage.getWarningTime();
        Long eTime = PersistantStorage.getEndTime();

        if ((currTime - sTime) >= wTime
                && (currTime - sTime) < eTime) {
            if (mOnTimerListener != null) {
                mOnTimerListener.onWarning();
                mOnTimerListener = null;
            }

        } else if ((currTime - sTime) >= eTime
                && mOnTimerListener != null) {
            mOnTimerListener.onEnd();
            mOnTimerListener = null;
        }
    }

    public LicenseTimer(OnTimerListener onTimerListener) {
        this.mOnTimerListener = onTimerListener;
    }
}
