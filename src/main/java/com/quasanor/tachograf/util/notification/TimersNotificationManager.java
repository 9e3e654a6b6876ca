/*
 * Builds and keeps an ongoing, silent notification that opens DriverActivity, and on Android O and
 * later swaps out a notification channel that makes sound or vibrates. updateNotification is the
 * entry point. It first opens the system notification settings if notifications are disabled, then
 * may replace the channel, then builds the notification, falling back to a minimal one if building
 * throws. The channel id is shared through PersistantStorage under "CHANNEL_ID_VALUE", with a
 * fixed default when unset. createNewChannel writes it and both builders read it, so the channel
 * edit must run before the build. getNotification returns null until updateNotification has run.
 */
package com.quasanor.tachograf.util.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.quasanor.tachograf.DriverActivity;
import com.quasanor.tachograf.R;
import com.quasanor.tachograf.util.PersistantStorage;
import com.quasanor.tachograf.util.ProcessUtils;

import java.util.Random;

public class TimersNotificationManager {

    private Notification notification;
    private int driveMode = 0;

    public TimersNotificationManager(int driveMode, @NonNull Context context) {
        this.driveMode = driveMode;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setDriveMode(int driveMode) {
        this.driveMode = driveMode;
    }

    public boolean isDriveTimeEnabled() {
        String isDriveTimeEnabledString = PersistantStorage.getProperty("PREFERENCE_DRIVE_TIMER_ENABLED");
        // A missing property counts as disabled, and Boolean.valueOf turns any stored text other
        // than "true" (in any letter case) into false.
        return isDriveTimeEnabledString != null ? Boolean.valueOf(isDriveTimeEnabledString) : false;
    }

    public void updateNotification(Context context) {

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        // Opening the settings screen does not stop this method, so the notification is still
        // built below.
        if (!notificationManagerCompat.areNotificationsEnabled()) goToNotificationSettings(context);
        // This runs before the build so that the builder reads the channel id that may have just
        // been replaced.
        editNotificationChannelIfNeed(context);

        try {
            notification = buildNotification(context, null, null);
        } catch (Exception e) {
            // Fall back to a minimal notification if the full one cannot be built
            String channelIdValue = PersistantStorage.getProperty("CHANNEL_ID_VALUE");
            if (channelIdValue == null) channelIdValue = "com.quasanor.tachograf";
            // The small icon is the one thing every posted notification needs.
            notification = new NotificationCompat.Builder(context, channelIdValue)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(getPendingIntent(context))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .build();
            e.printStackTrace();
        }
    }

    private Notification buildNotification(Context context, RemoteViews contractedView, RemoteViews expandedView) {
        String channelIdValue = PersistantStorage.getProperty("CHANNEL_ID_VALUE");
        if (channelIdValue == null) channelIdValue = "com.quasanor.tachograf";
        // The null sound and empty vibration pattern keep the notification silent on devices
        // before Android O, where no channel controls that. Ongoing means the user cannot swipe it
        // away.
        return new NotificationCompat.Builder(context, channelIdValue)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(getPendingIntent(context))

                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setLights(Color.RED, 0, 0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setShowWhen(false)
                .setOngoing(true)
                .setSound(null)
                .setVibrate(new long[]{})
                .setStyle(new NotificationCompat.BigTextStyle())

                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getNotificationIcon()))
                .setColor(ContextCompat.getColor(context, R.color.black))
                .build();

    }

    /**
     * The same resource also supplies the large icon bitmap in buildNotification.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notification_white;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    /**
     * SDK_INT > N_MR1 means API 26 and up, which uses the public action with EXTRA_APP_PACKAGE.
     * API 21 to 25 use the same action string with the "app_package" and "app_uid" extras. Older
     * versions open the app details page instead.
     */
    private void goToNotificationSettings(Context context) {
        Intent intent = new Intent();
        // NEW_TASK is needed because the passed context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

    private PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, DriverActivity.class);

        // CLEAR_TASK together with NEW_TASK starts DriverActivity as the root of a fresh task,
        // dropping any activities already in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(DriverActivity.class); //<--- activity class
        taskStackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // overwrites its extras each time.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Nothing changes unless the device runs Android O or later, the manager is available, the app
     * is in the foreground and the stored channel exists.
     */
    private void editNotificationChannelIfNeed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) return;

        if (!ProcessUtils.isAppOnForeground(context)) {
            return;
        }
        String channelIdValue = PersistantStorage.getProperty("CHANNEL_ID_VALUE");
        if (channelIdValue == null) channelIdValue = "com.quasanor.tachograf";

        NotificationChannel channel = notificationManager.getNotificationChannel(channelIdValue);
        if (channel == null) return;

        // Replace a channel that vibrates or plays a sound with a new silent one
        if (channel.shouldVibrate() || (channel.getSound() != null && !Uri.EMPTY.equals(channel.getSound()))) {
            channel.setName(context.getString(R.string.deleted_notification_channel_name));
            notificationManager.deleteNotificationChannel(channel.getId());
            // A fresh random id is used because Android restores a deleted channel's old settings
            // when a channel with the same id is created again.
            createNewChannel(context, notificationManager);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNewChannel(Context context, NotificationManager notificationManager) {
        String name = context.getString(R.string.current_notification_channel_name);
        String description = context.getString(R.string.notification_channel_description);
        // This gives a non-negative int below Integer.MAX_VALUE as decimal text, for example
        // "1583920417".
        String value = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
        NotificationChannel channel = new NotificationChannel(value, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        // Storing the id makes later builds and checks use the new silent channel.
        PersistantStorage.addProperty("CHANNEL_ID_VALUE", value);
    }
}
