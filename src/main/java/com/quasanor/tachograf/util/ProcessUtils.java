/*
 * Tracks whether the app is in the foreground through a stored IS_APP_FOREGROUND string, and looks
 * up running services by class name.
 */
package com.quasanor.tachograf.util;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;

public class ProcessUtils {

	private static boolean isProcessOnForeground(@NonNull Context context) {
		String prop = PersistantStorage.getProperty("IS_APP_FOREGROUND");
        // A missing value counts as foreground, and so does calling this before
        // PersistantStorage.init; any string other than "true", ignoring case, counts as
        // background.
        return prop==null? true : Boolean.valueOf(prop);
	}

	public static void setProcessForeground(boolean isForeground) {
        PersistantStorage.addProperty("IS_APP_FOREGROUND", String.valueOf(isForeground));
	}

	public static boolean isAppOnForeground(@NonNull Context context) {
        // The app counts as in the foreground only when the flag says so and isScreenLocked
        // returns false.
        return isProcessOnForeground(context) && !ViewUtils.isScreenLocked();
	}

	public static boolean isMyServiceRunning(@NonNull Class<?> serviceClass, @NonNull Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager!=null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

}
