/*
 * Shows one rest timer (id "DB9") with a fixed threshold, elapsed and remaining time, a progress
 * bar, a projected end time and an alert once the threshold is reached. onCreateView binds the
 * views and a touch listener whose two Runnables start, pause or stop the timer; each path then
 * calls updateUI, which redraws everything from calculateTime. Two button-animation flags are kept
 * in memory and persisted under the timer id, restored in initTimerPreferences, and changed by the
 * "BUTTON_DB_ANIMATE" broadcast in onReceive.
 */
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.fragment.base.SyncTimerFragment;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.StringUtils;

import java.util.Date;

public class DBSecondModeFragment extends SyncTimerFragment {

	
	private ImageButton buttonDB;
	private ProgressBar progress9;
	private TextView button9;
	private TextView textTotalTime;
	private PercentRelativeLayout layout9;
	private TextView text9;
	private TextView textEndTime9;
		
	private PercentRelativeLayout layoutAlert;
	private Button buttonAlert;
	private PercentRelativeLayout layoutWarning;
	private Button buttonWarning;
	
	private AnimationDrawable buttonDBAnimation;
	private AnimationDrawable warningAnimation;
	private boolean isAnimationRunning;
	private boolean isAnimationCancelled;
	
	/**
	 * Threshold in milliseconds: 32,400,000 ms is 9 hours; in debug builds 27,000 ms (27 s) makes
	 * it quick to reach.
	 */
	private long time9 = App.isDebug()?27000:32400000L;
	
	
	/**
	 * Both setters write the flag to memory and to stored properties under timerId, so they must
	 * only run after setTimerId.
	 */
	protected void setAnimationRunning(boolean isAnimationRunning){
		this.isAnimationRunning = isAnimationRunning;
		addProperty(new String[]{timerId, "IS_BUTTON_ANIMATION_RUNNING"}, isAnimationRunning);
	}
	
	protected void setAnimationCancelled(boolean isAnimationCancelled){
		this.isAnimationCancelled= isAnimationCancelled;
		addProperty(new String[]{timerId, "IS_BUTTON_ANIMATION_CANCELLED"}, isAnimationCancelled);
	}

	@Override
	protected void setEndTime(long endTime){
		super.setEndTime(endTime);
		// An end time of 0 means no end time, so the label is blanked instead of formatted.
		if (endTime == 0) {
			textEndTime9.setText("");
		} else {
			textEndTime9.setText(StringUtils.dateToString(getContext(), new Date(endTime)));
		}
	}

	@Override
	protected ImageButton getTimerButton(){
		return buttonDB;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_db_second_mode, container, false);

        setTimerSyncId("DB_SYNC");
        
		initBroadcast();
		
		setTimerId("DB9");

		view.findViewById(R.id.timer_fragment_layout).setSelected(true);
		
		this.buttonDB = view.findViewById(R.id.db_button);
		
		this.buttonDBAnimation = (AnimationDrawable) buttonDB.getBackground();
		this.buttonDBAnimation.setVisible(true, false);
	   	
	   	this.layout9 = view.findViewById(R.id.db_layout_9);
		this.text9= view.findViewById(R.id.db_text9);
		this.textTotalTime = view.findViewById(R.id.total_time_text);
		this.textEndTime9= view.findViewById(R.id.textview_fragment_db_seconde_mode_end_time9);
		this.progress9 = view.findViewById(R.id.db_progressbar9);
		this.button9 = view.findViewById(R.id.db_button9);
		this.progress9.setSelected(true);
		this.progress9.setEnabled(false);
		this.button9.setEnabled(false);

		this.layoutWarning = view.findViewById(R.id.db_layout_warning);
		this.buttonWarning = view.findViewById(R.id.db_button_warning);	
		this.warningAnimation = (AnimationDrawable) buttonWarning.getBackground();
		 
		this.layoutAlert = view.findViewById(R.id.db_layout_alert);
		this.buttonAlert = view.findViewById(R.id.db_button_alert);
    	   
        // The first Runnable either starts the timer or toggles pause; the second starts it or
        // stops it and clears its stored state.
        View.OnTouchListener buttonTouchListener = createOnTouchListener(
        		new Runnable() {
					@Override
					public void run() {
						
						// Touching the button cancels a running animation and records the
						// cancellation so updateUI and onReceive will not restart it.
						if(buttonDBAnimation.isRunning()){
							buttonDBAnimation.stop();
							setAnimationRunning(false);
							setAnimationCancelled(true);											
						} 
							
						if(isActive ==null || false==isActive){							
							onRestTimerActive(true);
							setActive(Boolean.TRUE);
							buttonDB.setSelected(true);												
							buttonDBAnimation.selectDrawable(1);
						} else {
							// The pause state is flipped first, so frame 0 is shown while paused
							// and frame 1 while counting.
							setPaused(!isPaused);
							onRestTimerActive(!isPaused);
							buttonDB.setSelected(!isPaused);
							buttonDBAnimation.selectDrawable(isPaused?0:1);
						}
					}
				},
        		new Runnable() {
					@Override
					public void run() {
						
						if(isActive ==null || false==isActive){	
							onRestTimerActive(true);
    						setActive(Boolean.TRUE);
							buttonDBAnimation.selectDrawable(1);
						} else {
							onRestTimerActive(false);
							setActive(Boolean.FALSE);
							// Stopping wipes the stored properties, then updateUI redraws from the
							// reset state.
							clearProperties();
    						buttonDBAnimation.selectDrawable(0);
    						updateUI();
						} 
						
						if(buttonDBAnimation.isRunning()){
							setAnimationCancelled(true);
							buttonDBAnimation.stop();
							setAnimationRunning(false);
						}else{
							// Re-stores the current in-memory flag, which keeps it in storage even
							// after clearProperties ran above.
							setAnimationCancelled(isAnimationCancelled);
						}
					}
				}, 
				true
        );
        
        buttonDB.setOnTouchListener(buttonTouchListener);
        
        initDebugButtons(App.isDebug());
        
        updateUI();
               
        return view;
	}
	
	
    
    @Override
    protected void updateUI(){
    	long current = calculateTime();
    	
    	textTotalTime.setText(formatTime(current));
    	
		// The animation plays only if it was started and not cancelled by a touch; otherwise a
		// static frame shows whether the timer is counting.
		if (isAnimationRunning && !isAnimationCancelled) {
			buttonDBAnimation.start();
		} else {
    		buttonDBAnimation.selectDrawable(isActive()&&!isPaused()?1:0);
    		buttonDBAnimation.stop();
		}

 
    	
    	// Example: 30,000,000 ms elapsed against 32,400,000 leaves 2,400,000 ms (40 min), progress
    	// round(92.59) = 93, and an end time of now plus 2,400,000 ms.
    	if(current < time9){
    		text9.setText(formatTime(time9-current));
       		
       		// The null checks guard the unboxing of the Boolean state; the end time is projected
       		// only while the timer is actually counting.
       		if(null!=isActive && null!=isPaused && isActive && !isPaused){
				setEndTime(System.currentTimeMillis() + (time9-current));
   			}
       		
     		progress9.setProgress(Math.round(current*100.0F/time9));
     		button9.setSelected(false);

    		layoutAlert.setVisibility(View.GONE);   
			layoutWarning.setVisibility(View.GONE);
    	} else if(current>=time9){
    		text9.setText(formatTime(0));
    		progress9.setProgress(100);
    		button9.setSelected(true);
			layoutWarning.setVisibility(View.GONE);
	    	warningAnimation.stop();
    		layoutAlert.setVisibility(View.VISIBLE);    	    
    		// Past the threshold the alert shows the total elapsed time rather than the remaining
    		// time.
    		buttonAlert.setText(formatTime(calculateTime()));
    	}   
    	
    	
    	
    }
    

	@Override
    protected void initTimerPreferences() {
		super.initTimerPreferences();

		// Boolean.valueOf gives false for a missing or non-"true" value, so a fresh timer starts
		// with both flags off.
		isAnimationRunning = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId,"IS_BUTTON_ANIMATION_RUNNING")));
		isAnimationCancelled = Boolean.valueOf(PersistantStorage.getProperty(PersistantStorage.getPropertyName(timerId,"IS_BUTTON_ANIMATION_CANCELLED")));
    }

	@Override
	protected void onReceive(Context context, Intent intent) {	
		// Skips broadcasts when the fragment is detached, since its views may not exist.
		if(!isAdded()) return;
		
		super.onReceive(context, intent);
		
		// Any state other than active and unpaused has no meaningful end time, so the label is
		// cleared.
		if(null==isActive || null==isPaused || false==isActive || isPaused){
			textEndTime9.setText("");
		}
		
	    if(intent.getAction().equals("com.quasanor.tachografBUTTON_DB_ANIMATE")){
			// A missing extra defaults to stop; a stop also clears the cancelled flag, so the next
			// start broadcast can animate again.
			if(intent.getBooleanExtra("EXTRA_DB_TIMER_ANIMATION_STOP", true)){
				setAnimationCancelled(false);
				buttonDBAnimation.stop();
				setAnimationRunning(false);
				buttonDBAnimation.selectDrawable(isActive&&!isPaused?1:0);
	    	} else if(!isAnimationRunning && !isAnimationCancelled) {	    
				buttonDBAnimation.start();
				setAnimationRunning(true);
	    	}	
			updateUI();
			
	    }
	
	}

}
