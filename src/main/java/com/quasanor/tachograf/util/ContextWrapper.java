/*
 * Builds a context whose resources use a given language: wrap takes the current configuration,
 * sets the locale on it by the path that suits the API level, then creates a configuration context
 * and returns it inside this wrapper.
 */
package com.quasanor.tachograf.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language_code) {
        Configuration config = context.getResources().getConfiguration();

        // language_code is used as it stands as the Locale language, for example "en", and is not
        // checked.
        Locale locale = new Locale(language_code);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setSystemLocale(config, locale);
        } else {
            setSystemLocaleLegacy(config, locale);
        }
        context = context.createConfigurationContext(config);

        return new ContextWrapper(context);
    }

    static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);

        LocaleList localeList = new LocaleList(locale);
        // On API 24 and later this also changes the process-wide default locale list, not just
        // this configuration.
        LocaleList.setDefault(localeList);
        config.setLocales(localeList);
    }
}
