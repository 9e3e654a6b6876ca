/*
 * Starts app-wide services when the process is created and keeps two repeating timers that
 * broadcast tick intents through the local broadcast manager. onCreate sets up storage, creates
 * two notification channels, publishes the singleton that getLocalBroadcastManager reads, sets up
 * sound, and then starts both timers. Each tick method re-posts its own runnable on the shared
 * handler, so it forms a loop that only stopTimer breaks. The flavor and debug checks read
 * BuildConfig.
 */
package com.quasanor.tachograf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.quasanor.tachograf.util.ConstUtils;
import com.quasanor.tachograf.util.LocaleUtils;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.SoundManager;

public class App extends Application {
    public static final String PACKAGE_NAME = "com.quasanor.tachograf";
    /**
     * This handler is created when the Application is constructed, so it posts to the main
     * thread's looper. Both tick loops share it, which is why stopTimer can cancel both through
     * it.
     */
    private Handler handler = new Handler();
    private Runnable runnableTick = () -> tick();
    private Runnable runnableNotificationTick = () -> notificationTick();
    public static App appInstance;

    public static int activitiesLaunched;

    @Override
    public void onCreate() {
        super.onCreate();
        // Storage comes first: createNotificationChannel reads and stores CHANNEL_ID_VALUE.
        PersistantStorage.init(this);
        createNotificationChannel();
        createFcmNotificationChannel();
        // appInstance must be set before startTimers, because the first tick runs at once and
        // getLocalBroadcastManager reads appInstance.
        appInstance = this;
        SoundManager.init(this);

        startTimers();

        // Only on the first launch is the device's current locale saved as the language, and the
        // flag is then set so later launches keep the stored language.
        if (PersistantStorage.isFirstStart()) {
            PersistantStorage.setLanguage(LocaleUtils.getCurrentLocale(appInstance));

            PersistantStorage.setFirstStart();
        }
    }

    private void createFcmNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.app_name);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            // A stored id is reused so the same channel is recreated on each launch. With none
            // stored, the package name becomes the id, and it is saved at the end.
            String channelIdValue = PersistantStorage.getProperty("CHANNEL_ID_VALUE");
            CharSequence name = getString(R.string.current_notification_channel_name);
            String description = getString(R.string.notification_channel_description);

            if (channelIdValue == null) {
                channelIdValue = PACKAGE_NAME;
            }

            NotificationChannel notificationChannel = new NotificationChannel(channelIdValue, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            // No sound and no vibration, so notifications on this channel post silently.
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            PersistantStorage.addProperty("CHANNEL_ID_VALUE", channelIdValue);
        }
    }

    public void tick() {
        Intent intent = new Intent();
        // The action is the package name with no separator, e.g. com.quasanor.tachografTICK, and
        // receivers must match this exact string.
        intent.setAction(PACKAGE_NAME + "TICK");
        getLocalBroadcastManager().sendBroadcast(intent);

        // Re-posting itself keeps the loop going every TIMER_INTERVAL_MILLIS until stopTimer
        // removes the pending post.
        handler.postDelayed(runnableTick, ConstUtils.TIMER_INTERVAL_MILLIS);
    }

    public void notificationTick() {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_NAME + "NOTIFICATION_TICK");
        getLocalBroadcastManager().sendBroadcast(intent);

        // The gap is 1 s between notification ticks in debug builds and 10 s otherwise (1 × 1000
        // or 10 × 1000 ms).
        handler.postDelayed(runnableNotificationTick, (isDebug() ? 1 : 10) * 1000);
    }

    public void startTimers() {
        // Each run broadcasts immediately and schedules the next one, so calling this again
        // without stopTimer starts a second loop for each runnable.
        runnableTick.run();
        runnableNotificationTick.run();
    }

    public void stopTimer() {
        handler.removeCallbacks(runnableTick);
        handler.removeCallbacks(runnableNotificationTick);
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(App.appInstance);
    }

    public static boolean isProd() {
        return BuildConfig.FLAVOR.equals("prod");
    }

    public static boolean isQA() {
        return BuildConfig.FLAVOR.equals("qa");
    }

    public static boolean isQA_GPS() {
        return BuildConfig.FLAVOR.equals("qa_gps");
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
