package com.quasanor.tachograf.util;

import android.content.Context;

public class LocaleUtils {

    /**
     * The device's language code, e.g. "en" or "ru".
     */
    public static String getCurrentLocale(Context context) {
        // Only the primary locale of the configuration is read.
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
