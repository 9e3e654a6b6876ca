/*
 * Coordinates one process-wide wait for road information to load, with a single LoadWebListener to
 * notify. setLoadListener reports success at once while the stored lastUpdatedTime is still in the
 * future. Otherwise it starts a web load through SaveWebArchiveUtils and a 7-second timer that
 * reports failure. loadingComplete reports success, drops the listener and cancels the timer, and
 * removeLoadListener drops the listener and cancels the timer as well. The timer task runs on its
 * own thread, so a failure callback arrives off the main thread.
 */
package com.quasanor.tachograf.util;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class RoadInformationState {
    private static int LOADING = 0;
    private static int LOADED = 1;
    private final static int MIN_RESPONSE_TIME = 7000;

    private int informationState;
    private LoadWebListener listener;

    private Timer timer;
    private TimerTask timerTask;

    private static RoadInformationState instance;

    public static RoadInformationState getInstance(){
        if (instance == null){
            instance = new RoadInformationState();
        }
        return instance;
    }

    private RoadInformationState(){
    }

    public void startLoaded(){
        informationState = LOADING;
    }

    public void loadingComplete(){
        informationState = LOADED;
        // With no listener registered, only the state changes; a pending timer still fires, but
        // its task finds no listener and does nothing.
        if (listener != null){
            listener.loaded(true);
            listener = null;
            resetTimer();
        }

    }

    public void setLoadListener(Context context, LoadWebListener listener){
        this.listener = listener;
        if (checkActualInformation(context)){
            listener.loaded(true);
        }
    }

    private boolean checkActualInformation(Context context){
        String lastTimePref =  PersistantStorage.getProperty("lastUpdatedTime");
        long lastTime = lastTimePref == null? 0 : Long.parseLong(lastTimePref);

        // lastUpdatedTime is compared with currentTimeMillis, so it must be stored in
        // milliseconds; a missing value reads as 0, which always triggers a reload, and a
        // non-numeric value makes parseLong throw.
        if (lastTime < System.currentTimeMillis()) {
            SaveWebArchiveUtils.saveWebArchive(context);
            // report failure if loading takes too long
            setupTimer();
            return false;
        }
        return true;
    }

    public void removeLoadListener(){
        listener = null;
        resetTimer();
    }

    // after 7 sec, report failure to the listener if loading has not completed
    private void setupTimer(){
        // Cancels any earlier timer, so only one failure report can be pending at a time.
        resetTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Read once: the main thread may remove the listener meanwhile.
                LoadWebListener current = listener;
                if (current != null){
                    current.loaded(false);
                }
            }
        };
        timer.schedule(timerTask, MIN_RESPONSE_TIME);
    }

    private void resetTimer(){
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
        }
    }
}
