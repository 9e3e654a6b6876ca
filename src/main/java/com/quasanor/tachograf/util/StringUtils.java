package com.quasanor.tachograf.util;

import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Formats a date as day, short month and time in the context's language, e.g. "12 Jan 10:30".
     */
    public static String dateToString(Context context, Date date) {
        // A new SimpleDateFormat is made per call, since the class is not thread-safe to share.
        return new SimpleDateFormat("dd MMM HH:mm", context.getResources().getConfiguration().locale)
                .format(date);
    }

    /**
     * Reads back the "latitude longitude" text that DriverActivity stores.
     */
    public static Location getLocationFromString(String text) {
        // Expects exactly one space, e.g. "52.52 13.40". Fewer than two parts throws
        // ArrayIndexOutOfBoundsException; a double space leaves an empty part and throws
        // NumberFormatException.
        String[] parts = text.trim().split(" ");
        Location location = new Location("");
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        return location;
    }
}
