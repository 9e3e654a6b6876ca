package com.quasanor.tachograf.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The write-settings permission, which the brightness swipe needs.
 */
public class PermissionManager {

    public boolean canWriteSettings(Context context) {
        // Before Android 6.0 the permission is granted at install, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * Opens the system screen that grants this package the permission, when it is missing. It
     * starts as a new task, so any context will do.
     */
    public void settingPermission(Context context) {
        if (!canWriteSettings(context)) {
            // The package Uri opens the settings page for this app only.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
