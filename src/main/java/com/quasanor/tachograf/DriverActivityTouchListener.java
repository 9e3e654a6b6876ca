/*
 * Handles touches on DriverActivity: every touch event first stops the user's custom alarm, then a
 * press records its position. Only ACTION_DOWN is consumed, and every other action returns false.
 * setBrightness shifts the system screen brightness by a step, writing it only when the app may
 * change system settings.
 */
package com.quasanor.tachograf;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.quasanor.tachograf.util.PermissionManager;
import com.quasanor.tachograf.util.SoundManager;

public class DriverActivityTouchListener implements View.OnTouchListener {
    private boolean started = true;
    private Context context;
    private ContentResolver cResolver;
    private DriverActivity activity;
    private int DISPLAY_HEIGHT;
    private int MIN_DISTANCE_SWIPE;
    private float down;
    private float up;
    private float left;
    private float right;

    public DriverActivityTouchListener(Context context) {
        this.context = context;
        cResolver = this.context.getContentResolver();
        // The context must be a DriverActivity, since any other context throws ClassCastException
        // here.
        activity = (DriverActivity) context;
        DISPLAY_HEIGHT = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // This is a quarter of the display width, e.g. 270 px on a 1080 px wide screen.
        MIN_DISTANCE_SWIPE = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 4;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        stopMusic();
        switch (event.getAction()) {
            // при нажатии
            case MotionEvent.ACTION_DOWN:
                down = event.getY();
                left = event.getX();
                break;
            default:
                started = true;
                // Returning false for these actions tells the view that this listener did not
                // handle them.
                return false;
        }
        return true;
    }

    private void stopMusic() {
        SoundManager.getInstance().stopCustomUserAlarm();
    }

    public void setBrightness(int brig) {
        int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 0);
        // The change is doubled and added to the current value (0 if unset), then clamped to
        // 0..255. For example, a current value of 200 with brig 40 gives 280, which is stored as
        // 255.
        brig = brightness + 2 * brig;
        if (brig < 0) {
            brig = 0;
        } else if (brig > 255) {
            brig = 255;
        }
        ContentResolver cResolver = context.getContentResolver();
        PermissionManager permissionManager = new PermissionManager();
        if (permissionManager.canWriteSettings(context)) {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brig);
        } else {
            // Without the permission, the brightness stays unchanged and the permission request is
            // started instead.
            permissionManager.settingPermission(context);
        }
    }
}
