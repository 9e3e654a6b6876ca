package com.quasanor.tachograf.license;

import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceUtil {

    /**
     * The country comes from the mobile network, else from the SIM, else from the locale; none of
     * these needs a permission. No device identifier is sent.
     */
    public static DeviceModel createDeviceModel(TelephonyManager telephonyManager, Resources resources, Long startTime) {
        Locale locale = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
        String country = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = locale.getCountry();
        }
        return new DeviceModel(startTime, country.toUpperCase(Locale.ROOT), locale.getLanguage());
    }
}
