package com.quasanor.tachograf.util;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;

/**
 * View helpers shared by the driver screen and the timer panels.
 */
public class ViewUtils {

    private static final long ANIMATION_DURATION = 300;
    /**
     * 3,600,000 ms per hour and 60,000 ms per minute.
     */
    private static final long HOUR_IN_MILLIS = 60 * 60 * 1000;
    private static final long MINUTE_IN_MILLIS = 60 * 1000;
    /**
     * The hours picker goes up to at least 999, and higher when the shown time is longer.
     */
    private static final int MAX_HOURS = 999;

    /**
     * Where a progress bar's drawable is rounded: left end, right end or both.
     */
    public enum ProgressStyleEnum {
        START, END, FULL
    }

    /**
     * Gets the time the user set in the time editor as its difference from the shown time, e.g.
     * shown 2:00 and set 1:30 gives (false, 30 min).
     */
    public interface TimeChangingCallback {
        void onTimeChanged(boolean isTimePositive, long resultingTime);
    }

    /**
     * expand and collapse are identical; the direction follows only from the target height
     * compared with the current one.
     */
    public static void expand(View view, int targetHeight) {
        animateHeight(view, targetHeight);
    }

    public static void collapse(View view, int targetHeight) {
        animateHeight(view, targetHeight);
    }

    private static void animateHeight(final View view, int targetHeight) {
        // Starts from the current height, so a reversal mid-animation continues from where the
        // view is.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), targetHeight);
        animator.addUpdateListener(animation -> {
            // The new height takes effect only after requestLayout.
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Turns the arrow half a turn (true) or back to where it started (false).
     */
    public static void rotate(ImageView view, Context context, boolean isTurned) {
        // The rotation is absolute, so repeated calls with true do not keep turning the arrow.
        view.animate().rotation(isTurned ? 180 : 0).setDuration(ANIMATION_DURATION).start();
    }

    public static boolean isScreenLocked() {
        // Needs App.appInstance to be set before the call.
        KeyguardManager keyguardManager = (KeyguardManager) App.appInstance.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Swaps the bar's progress drawable; the progress value stays.
     */
    public static void changeProgressStyle(Context context, ProgressBar progressBar, ProgressStyleEnum style) {
        int drawableId = style == ProgressStyleEnum.START ? R.drawable.progress_start
                : style == ProgressStyleEnum.END ? R.drawable.progress_end : R.drawable.progress_full;
        // The value is saved before the swap and set again, so the new drawable shows the same
        // level.
        int progress = progressBar.getProgress();
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, drawableId));
        progressBar.setProgress(progress);
    }

    /**
     * Sets the panel's width as a fraction of its PercentRelativeLayout parent, e.g. 0.6f. The
     * panel must declare app:layout_widthPercent. The context is not used.
     */
    public static void changeLayoutWidth(Context context, PercentRelativeLayout view, float widthPercent) {
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
        params.getPercentLayoutInfo().widthPercent = widthPercent;
        view.requestLayout();
    }

    /**
     * Shows the time editor at the shown time (hours and minutes); OK hands the callback the
     * difference between the set and the shown time.
     */
    public static AlertDialog createTimeChangingDialog(Context context, LayoutInflater inflater,
                                                       final TimeChangingCallback callback, final long shownTime) {
        View view = inflater.inflate(R.layout.dialog_time_changing, null);
        final NumberPicker hoursPicker = view.findViewById(R.id.time_changing_hours);
        final NumberPicker minutesPicker = view.findViewById(R.id.time_changing_minutes);
        // For example, a shown 1,000 h 20 min raises the maximum to 1000.
        hoursPicker.setMaxValue(Math.max(MAX_HOURS, (int) (shownTime / HOUR_IN_MILLIS)));
        hoursPicker.setValue((int) (shownTime / HOUR_IN_MILLIS));
        minutesPicker.setMaxValue(59);
        // Seconds are dropped: a shown 2:45:30 opens at 2 h 45 min, and OK without changes gives
        // (false, 30,000 ms).
        minutesPicker.setValue((int) (shownTime % HOUR_IN_MILLIS / MINUTE_IN_MILLIS));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.time_editor_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The int values are widened to long before multiplying, so large hour counts
                    // do not overflow.
                    long newTime = hoursPicker.getValue() * HOUR_IN_MILLIS + minutesPicker.getValue() * MINUTE_IN_MILLIS;
                    // Equal times give (true, 0).
                    callback.onTimeChanged(newTime >= shownTime, Math.abs(newTime - shownTime));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
