/*
 * Runs a working-time countdown against two limits, 13 and 15 hours (13 and 30 seconds in debug
 * builds), and draws it as one or two progress bars. The main button and the two mode buttons
 * start, pause or reset the count, and each of their handlers redraws through updateUI. updateUI
 * reads the elapsed time and picks one of three layouts: a combined view when no mode flag is set,
 * or a single bar for 13h or 15h mode. The mode flags are persisted with addProperty and read back
 * in initTimerPreferences, and their setters do nothing while the timer is active. Broadcasts
 * carry the 13h-only setting in and send animation start or stop requests out.
 */
package com.quasanor.tachograf.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.SyncTimerFragment;
import com.quasanor.tachograf.util.IDriveActivityListener;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;
import com.quasanor.tachograf.util.ViewUtils;

import java.util.Date;

public class WTFragment extends SyncTimerFragment {
	/**
	 * In a non-debug build this is 46,800,000 ms; the product fits in an int before widening to
	 * long.
	 */
	private long time13 = App.isDebug() ? 13 * 1000 : 13 * 60 * 60 * 1000;
	/**
	 * In a non-debug build this is 54,000,000 ms; the debug value is 30 seconds.
	 */
	private long time15 = App.isDebug() ? 30 * 1000 : 15 * 60 * 60 * 1000;

	/**
	 * When neither time13Mode nor time15Mode is set, updateUI shows the combined two-bar view.
	 */
	private boolean time13Mode = false;
	public static final String EXTRA_TIME_13_MODE_ONLY = "EXTRA_TIME_13_MODE_ONLY";
	/**
	 * Holds the mode that shortClick starts in and that longClick resets time13Mode to.
	 */
	private boolean time13ModeOnly = false;
	private boolean time15Mode = false;
	/**
	 * Epoch milliseconds at which the 13h limit is reached, or 0 when no end is shown.
	 */
	private long endTime13;
	private boolean beepEnd13;

	private ImageButton buttonWT;
	private PercentRelativeLayout layout13, layout15, layoutWarning, layoutAlert;
	private TextView text13, text15, button13, button15, textTotalTime, textTotalTime15, textEndTime13, textEndTime15;
	private ImageView imageViewWarning;
	private Button buttonAlert;
	private ProgressBar progress13, progress15;

	/**
	 * Both animations come from view backgrounds and run only in the warning or alert states.
	 */
	private AnimationDrawable warningAnimation;
	private AnimationDrawable alertAnimation;

	/**
	 * Called on clicks only when isDriveTimeEnabled() is true.
	 */
	private IDriveActivityListener mDriveActivityListener;

	protected boolean isTime13Mode() {
		return time13Mode;
	}

	protected void setTime13Mode(boolean time13Mode) {
		// Mode changes are ignored while the timer is active, so a running count cannot switch its
		// limit; callers that reset must call setActive(false) first.
		if (isActive)
			return;

		this.time13Mode = time13Mode;
		// Stored under timerId plus "TIME13_MODE" so that initTimerPreferences can restore it.
		this.addProperty(new String[] { this.timerId, "TIME13_MODE" }, time13Mode);
	}

	protected void setTime15Mode(boolean time15Mode) {
		if (isActive)
			return;

		this.time15Mode = time15Mode;
		this.addProperty(new String[] { this.timerId, "TIME15_MODE" }, time15Mode);
	}

	protected boolean isTime13ModeOnly() {
		return time13ModeOnly;
	}

	/**
	 * Unlike the mode setters, this one is not blocked while the timer is active.
	 */
	protected void setTime13ModeOnly(boolean time13ModeOnly) {
		this.time13ModeOnly = time13ModeOnly;
		this.addProperty(new String[] { this.timerId, "TIME13_MODE_ONLY" }, time13ModeOnly);
	}

	protected long getEndTime13() {
		return endTime13;
	}

	/**
	 * Passing 0 clears the label; any other value is shown as a formatted date.
	 */
	protected void setEndTime13(long endTime13) {
		this.endTime13 = endTime13;
		if (endTime13 == 0) {
			textEndTime13.setText("");
		} else {
			textEndTime13.setText(StringUtils.dateToString(this.getContext(), new Date(endTime13)));
		}
	}

	@Override
	protected void setEndTime(long endTime) {
		super.setEndTime(endTime);
		if (endTime == 0) {
			textEndTime15.setText("");
		} else {
			textEndTime15.setText(StringUtils.dateToString(this.getContext(), new Date(endTime)));
		}
	}

	@Override
	protected ImageButton getTimerButton() {
		return buttonWT;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_wt, container, false);

		this.setTimerSyncId("WT_SYNC");
		// Registers for the "com.quasanor.tachografWT" action on top of the base registration.
		initBroadcast();
		this.setTimerId("WT");

		buttonWT = view.findViewById(R.id.wt_button);

		layout13 = view.findViewById(R.id.wt_layout_13);
		text13 = view.findViewById(R.id.wt_text13);
		textTotalTime = view.findViewById(R.id.fragment_wt_text_total_time);
		textEndTime13 = view.findViewById(R.id.textview_fragment_wt_end_time13);
		progress13 = view.findViewById(R.id.wt_progressbar13);
		button13 = view.findViewById(R.id.wt_button13);
		// Starting state: both bars unselected and disabled, and the 13h button marked as the
		// current stage.
		progress13.setSelected(false);
		progress13.setEnabled(false);
		button13.setSelected(true);
		button13.setEnabled(true);

		layout15 = view.findViewById(R.id.wt_layout_15);
		text15 = view.findViewById(R.id.wt_text15);
		textTotalTime15 = view.findViewById(R.id.fragment_wt_text_total_time15);
		textEndTime15 = view.findViewById(R.id.textview_fragment_wt_end_time15);
		button15 = view.findViewById(R.id.wt_button15);
		progress15 = view.findViewById(R.id.wt_progressbar15);
		progress15.setSelected(false);
		progress15.setEnabled(false);
		button15.setEnabled(true);

		layoutWarning = view.findViewById(R.id.wt_layout_warning);
		imageViewWarning = view.findViewById(R.id.wt_image_warning);
		warningAnimation = (AnimationDrawable) imageViewWarning.getBackground();

		layoutAlert = view.findViewById(R.id.wt_layout_alert);
		buttonAlert = view.findViewById(R.id.wt_button_alert);
		alertAnimation = (AnimationDrawable) buttonAlert.getBackground();

		// On the main button, a short touch calls shortClick and a long touch calls longClick.
		View.OnTouchListener shortClickTouchListener = createOnTouchListener(() -> shortClick(), () -> longClick(), true);

		buttonWT.setOnTouchListener(shortClickTouchListener);

		// Same action for short and long touch: pause/resume or start in 13h mode
		Runnable runnableClick13 = () -> {
			// isActive is a Boolean that may be null; null counts as not running.
			if (isActive != null && isActive) {
				setPaused(!isPaused);
				buttonWT.setSelected(!isPaused);
				alertAnimation.stop();
				warningAnimation.stop();
			} else {
				// The mode is set before setActive(true), because setTime13Mode is ignored once
				// the timer is active.
				setTime13Mode(true);
				setActive(true);
				updateUI();
				// Both mode buttons stay disabled until longClick re-enables them.
				button13.setEnabled(false);
				button15.setEnabled(false);
				buttonWT.setSelected(true);
			}

			if (isDriveTimeEnabled()) {
				mDriveActivityListener.onWTShortClick();
			}
		};

		button13.setOnTouchListener(createOnTouchListener(runnableClick13, runnableClick13, true));

		Runnable runnableClick15 = () -> {
			if (isActive != null && isActive) {
				setPaused(!isPaused);
				buttonWT.setSelected(!isPaused);
				alertAnimation.stop();
				warningAnimation.stop();
			} else {
				// The mode is set before activation, for the same reason as in the 13h handler.
				setTime15Mode(true);
				setActive(true);
				updateUI();
				button13.setEnabled(false);
				button15.setEnabled(false);
				buttonWT.setSelected(true);
			}

			if (isDriveTimeEnabled()) {
				mDriveActivityListener.onWTShortClick();
			}
		};

		button15.setOnTouchListener(createOnTouchListener(runnableClick15, runnableClick15, true));

		initDebugButtons(App.isDebug());
		updateUI();
		return view;
	}

	/**
	 * While running, toggles pause and stops both animations; otherwise starts the timer in the
	 * mode given by time13ModeOnly.
	 */
	public void shortClick() {
		if (isActive != null && isActive) {
			setPaused(!isPaused);
			alertAnimation.stop();
			warningAnimation.stop();
		} else {
			setActive(true);
			setTime13Mode(time13ModeOnly);
			button13.setEnabled(false);
			button15.setEnabled(false);
		}

		if (isDriveTimeEnabled()) {
			mDriveActivityListener.onWTShortClick();
		}
	}

	/**
	 * Resets the timer: deactivates it before changing the mode flags, because their setters
	 * ignore calls while active. It then clears the stored properties, restores the 13h-only
	 * preference, and unlocks the mode buttons.
	 */
	public void longClick() {
		if (time13Mode) {
			setActive(false);
			setTime13Mode(false);
			updateUI();
		} else if(time15Mode){
			setActive(false);
			setTime15Mode(false);
			updateUI();
		}
		setActive(false);
		clearProperties();
		// Writes time13ModeOnly back after clearProperties so the preference survives the reset.
		setTime13ModeOnly(time13ModeOnly);
		setTime13Mode(time13ModeOnly);
		// Tells the other timer button to stop animating.
		updateDBTimerAnimation(true);
		updateUI();

		button13.setEnabled(true);
		button15.setEnabled(true);

		if (isDriveTimeEnabled()) {
			mDriveActivityListener.onWTLongClick();
		}
	}

	@Override
	protected void updateUI() {
		long totalTime = calculateTime();

		textTotalTime.setText(formatTime(totalTime));

		if (time15Mode) {
			textTotalTime15.setText(formatTime(totalTime));
		} else {
			textTotalTime.setText(formatTime(totalTime));
		}

		// With no elapsed time, the other timer button is told to stop animating.
		if (totalTime == 0) {
			updateDBTimerAnimation(true);
		}
		// Once any time has elapsed, the mode can no longer be chosen.
		if (totalTime > 0) {
			button13.setEnabled(false);
			button15.setEnabled(false);
		}

		progress13.setSelected(time13Mode);
		progress15.setSelected(time15Mode);

		if (time13Mode) {
			runMode13(totalTime);
		} else if(time15Mode){
			runMode15(totalTime);
		} else {
			// Combined view: the 13h bar takes 60% of the width and the 15h bar 40%, so the two
			// read as one line.
			textEndTime15.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
			layout13.setVisibility(View.VISIBLE);
			ViewUtils.changeProgressStyle(getContext(), progress13, ViewUtils.ProgressStyleEnum.START);
			ViewUtils.changeLayoutWidth(null, layout13, 0.6f);

			layout15.setVisibility(View.VISIBLE);
			textTotalTime15.setVisibility(View.GONE);
			ViewUtils.changeProgressStyle(getContext(), progress15, ViewUtils.ProgressStyleEnum.END);
			ViewUtils.changeLayoutWidth(null, layout15, 0.4f);

			// Picks one of three phases by elapsed time. For example, at 10h elapsed text13 shows
			// 3h, text15 shows 5h, and progress13 is round(1000/13) = 77.
			if (totalTime < time13) {
				text13.setVisibility(View.VISIBLE);
				text13.setText(formatTime(time13 - totalTime));
				text15.setText(formatTime(time15 - totalTime));

				if (isActive != null && isPaused != null && isActive && !isPaused) {
					// End times are projected from now only while the timer runs; when it is not
					// running, onReceive clears the labels.
					this.setEndTime13(System.currentTimeMillis() + (time13 - totalTime));
					this.setEndTime(System.currentTimeMillis() + (time15 - totalTime));
				}
				progress13.setProgress(Math.round((totalTime * 100f) / time13));
				progress15.setProgress(0);

				button13.setSelected(true);
				button15.setSelected(false);
				layoutAlert.setVisibility(View.GONE);
				alertAnimation.stop();

				beepEnd13 = false;

				// The warning is hidden unless isEqualsTimeMillis reports the time left to 13h as
				// matching timeWarning.
				if (!isEqualsTimeMillis((time13 - totalTime), timeWarning))
					layoutWarning.setVisibility(View.GONE);
			} else if (totalTime < time15 && totalTime >= time13) {
				text13.setText(formatTime(0));
				text15.setText(formatTime(time15 - totalTime));

				if (isActive != null && isPaused != null && isActive && !isPaused) {
					this.setEndTime13(0);
					this.setEndTime(System.currentTimeMillis() + (time15 - totalTime));
				}

				progress13.setProgress(100);
				// The 15h bar covers only the span between the two limits. For example, at 14h
				// elapsed it shows (14-13)/(15-13) = 50%.
				progress15.setProgress(Math.round((totalTime - time13) * 100f / (time15 - time13)));

				button13.setSelected(false);
				button15.setSelected(true);
				layoutAlert.setVisibility(View.GONE);
				alertAnimation.stop();

				// The start-animation broadcast is sent only when the warning goes from hidden to
				// shown, not on every redraw.
				if ((time15 - totalTime) < timeWarning) {
					text13.setVisibility(View.INVISIBLE);

					if (layoutWarning.getVisibility() == View.GONE) {
						updateDBTimerAnimation(false);
					}
					layoutWarning.setVisibility(View.VISIBLE);
					warningAnimation.start();
				} else {
					layoutWarning.setVisibility(View.GONE);
					warningAnimation.stop();
				}
			} else if (totalTime >= time15) {
				text13.setVisibility(View.INVISIBLE);
				text13.setText(formatTime(0));
				text15.setText(formatTime(0));

				this.setEndTime13(0);
				this.setEndTime(0);

				progress13.setProgress(100);
				progress15.setProgress(100);
				button13.setSelected(false);
				button15.setSelected(false);
				layoutWarning.setVisibility(View.GONE);
				warningAnimation.stop();

				// The start request is sent once when the alert first appears, and not while
				// paused.
				if (layoutAlert.getVisibility() != View.VISIBLE) {
					if (!isPaused) {
						updateDBTimerAnimation(false);
					}
				}

				ViewUtils.changeProgressStyle(getContext(), progress13, ViewUtils.ProgressStyleEnum.START);
				ViewUtils.changeProgressStyle(getContext(), progress15, ViewUtils.ProgressStyleEnum.END);

				ViewUtils.changeLayoutWidth(null, layout13, 0.7f);
				ViewUtils.changeLayoutWidth(null, layout15, 0.3f);

				layoutAlert.setVisibility(View.VISIBLE);
				alertAnimation.start();
				// calculateTime is read again here rather than reusing totalTime.
				buttonAlert.setText(formatTime(calculateTime() - time15));
			}
		}
	}

	/**
	 * Single-bar 13h view with the 15h layout hidden. For example, at 12h elapsed the text shows
	 * 1h and the bar shows round(1200/13) = 92%.
	 */
	private void runMode13(long totalTime) {
		layout15.setVisibility(View.GONE);
		textTotalTime15.setVisibility(View.GONE);
		ViewUtils.changeLayoutWidth(this.getContext(), layout13, 1f);
		ViewUtils.changeProgressStyle(this.getContext(), progress13, ViewUtils.ProgressStyleEnum.FULL);

		if (totalTime < time13) {
			text13.setVisibility(View.VISIBLE);
			text13.setText(formatTime(time13 - totalTime));

			if (isActive != null && isPaused != null && isActive && !isPaused) {
				this.setEndTime13(System.currentTimeMillis() + (time13 - totalTime));
			}
			progress13.setProgress(Math.round((totalTime * 100f) / time13));

			button13.setSelected(true);
			layoutAlert.setVisibility(View.GONE);
			alertAnimation.stop();

			// As in the combined view, the animation broadcast fires only on the hidden-to-shown
			// change.
			if ((time13 - totalTime) < timeWarning) {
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
			text13.setText(formatTime(0));
			this.setEndTime13(0);
			progress13.setProgress(100);

			button13.setSelected(false);
			layoutWarning.setVisibility(View.GONE);
			warningAnimation.stop();

			if (layoutAlert.getVisibility() == View.GONE) {
				if (!isPaused) {
					updateDBTimerAnimation(false);
				}
			}
			layoutAlert.setVisibility(View.VISIBLE);
			alertAnimation.start();
			// Shows the overtime past the 13h limit.
			buttonAlert.setText(formatTime(calculateTime() - time13));
		}

	}

	/**
	 * Single-bar 15h view that mirrors runMode13, but it keeps the total-time text visible and
	 * colours the end time white instead of the combined view's red.
	 */
	private void runMode15(long totalTime) {
		layout13.setVisibility(View.GONE);
		textTotalTime15.setVisibility(View.VISIBLE);
		ViewUtils.changeLayoutWidth(this.getContext(), layout15, 1f);
		ViewUtils.changeProgressStyle(this.getContext(), progress15, ViewUtils.ProgressStyleEnum.FULL);
		// getContext() is null when the fragment is detached, and ContextCompat.getColor needs a
		// context.
		if(this.getContext() != null) {
			textEndTime15.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		}

		// For example, at 6h elapsed the text shows 9h and the bar shows 40%.
		if (totalTime < time15) {
			text15.setText(formatTime(time15 - totalTime));

			if (isActive != null && isPaused != null && isActive && !isPaused) {
				this.setEndTime(System.currentTimeMillis() + (time15 - totalTime));
			}
			progress15.setProgress(Math.round((totalTime * 100f) / time15));

			button15.setSelected(true);
			layoutAlert.setVisibility(View.GONE);
			alertAnimation.stop();

			if ((time15 - totalTime) < timeWarning) {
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
			text15.setText(formatTime(0));
			this.setEndTime(0);
			progress15.setProgress(100);

			button15.setSelected(false);
			layoutWarning.setVisibility(View.GONE);
			warningAnimation.stop();

			if (layoutAlert.getVisibility() == View.GONE) {
				if (!isPaused) {
					updateDBTimerAnimation(false);
				}
			}
			layoutAlert.setVisibility(View.VISIBLE);
			alertAnimation.start();
			// Shows the overtime past the 15h limit.
			buttonAlert.setText(formatTime(calculateTime() - time15));
		}
	}

	@Override
	public void initTimerPreferences() {
		super.initTimerPreferences();

		// Boolean.valueOf(String) returns false for null or any text other than "true" (case
		// ignored), so a missing property reads as false.
		time13Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(this.timerId, "TIME13_MODE")));
		time13ModeOnly = Boolean
				.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(this.timerId, "TIME13_MODE_ONLY")));
		time15Mode = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(this.timerId, "TIME15_MODE")));
	}

	protected void initBroadcast() {
		super.initBroadcast();
		App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter("com.quasanor.tachografWT"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while the fragment is detached are dropped, because the handling
		// below touches views.
		if (!isAdded()) {
			return;
		}

		super.onReceive(context, intent);

		// When the timer is not running, the projected end times no longer hold, so both labels
		// are cleared.
		if (isActive == null || isPaused == null || !(isActive && !isPaused)) {
			textEndTime13.setText("");
			textEndTime15.setText("");
		}

		// Sets both the 13h-only preference and the current mode; the mode part is ignored while
		// the timer is active.
		if (intent.getAction().equals("com.quasanor.tachografTIME13_MODE_ONLY")) {
			boolean modeOnly = intent.getBooleanExtra(EXTRA_TIME_13_MODE_ONLY, false);
			this.setTime13ModeOnly(modeOnly);
			this.setTime13Mode(modeOnly);
			updateUI();
		}
	}

	/**
	 * Sends a local broadcast asking another timer button to stop (true) or start (false) its
	 * animation.
	 */
	private void updateDBTimerAnimation(boolean stop) {
		Intent intent = new Intent();
		intent.setAction("com.quasanor.tachografBUTTON_DB_ANIMATE");
		intent.putExtra("EXTRA_DB_TIMER_ANIMATION_STOP", stop);
		App.getLocalBroadcastManager().sendBroadcast(intent);
	}

	/**
	 * Must be set before any click while isDriveTimeEnabled() is true, since the click handlers
	 * call it without a null check.
	 */
	public void setDriveActivityListener(IDriveActivityListener driveActivityListener) {
		this.mDriveActivityListener = driveActivityListener;
	}
}
