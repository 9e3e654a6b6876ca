/*
 * Minimal contract for timer notification helpers, which must implement hide.
 */
package com.quasanor.tachograf.util.notification;

public interface TimerNotificationUtils {

    void hide();
}
