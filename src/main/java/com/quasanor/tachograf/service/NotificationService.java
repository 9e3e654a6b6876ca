/*
 * Runs as a foreground service whose ongoing notification is rebuilt by TimersNotificationManager
 * each time the local NOTIFICATION_TICK broadcast arrives. onCreate reads the stored drive mode,
 * builds the notification manager and the background drive-timer helper, then registers the tick
 * receiver. onDestroy undoes this: it hides the helper, unregisters the receiver and leaves the
 * foreground state. Binding is not offered, since onBind returns null.
 */
package com.quasanor.tachograf.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quasanor.tachograf.App;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.notification.DriveTimerNotificationUtils;
import com.quasanor.tachograf.util.notification.TimersNotificationManager;

/**
 * Started by DriverActivity: keeps the ongoing timers notification up on each NOTIFICATION_TICK
 * and lets DriveTimerNotificationUtils pause and resume the drive timer in the background.
 */
public class NotificationService extends Service {
    private static final int NOTIFICATION_ID = 1;

    private TimersNotificationManager timersNotificationManager;
    private DriveTimerNotificationUtils driveTimerNotificationUtils;
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        String driveModeString = PersistantStorage.getProperty("DRIVE_MODE");
        // A missing DRIVE_MODE property falls back to mode 0; the stored text must parse as an
        // integer.
        timersNotificationManager = new TimersNotificationManager(driveModeString != null ? Integer.valueOf(driveModeString) : 0, this);

        driveTimerNotificationUtils = new DriveTimerNotificationUtils(this);
        // The drive timer's stored state is loaded once, when the service is created.
        driveTimerNotificationUtils.initTimerPreferences();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                timersNotificationManager.updateNotification(NotificationService.this);
                // Each tick calls startForeground with the same id, so the updated notification
                // replaces the one shown instead of adding another.
                startForeground(NOTIFICATION_ID, timersNotificationManager.getNotification());
            }
        };
        App.getLocalBroadcastManager().registerReceiver(broadcastReceiver, new IntentFilter(App.PACKAGE_NAME + "NOTIFICATION_TICK"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy, and removing the receiver stops later ticks from
        // rebuilding the notification.
        driveTimerNotificationUtils.hide();
        App.getLocalBroadcastManager().unregisterReceiver(broadcastReceiver);
        stopForeground(true);
        super.onDestroy();
    }
}
