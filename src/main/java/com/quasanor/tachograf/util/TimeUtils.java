/*
 * Formats a millisecond duration as zero-padded "HH:mm" or "mm:ss", with negative values clamped
 * to zero.
 */
package com.quasanor.tachograf.util;

import android.text.format.DateUtils;

public class TimeUtils {

	public static String getFormat(long timeValue, String format) {
		if (timeValue < 0) {
			timeValue = 0;
		}

		String hours = null;
		String minutes = null;

		if (format.equals("HH:mm")) {
			long buf;

			// Example: 5,400,000 ms gives 1 hour ("01") and 90 % 60 = 30 minutes, so "01:30".
			// Hours do not wrap at 24, so 100 hours prints as "100".
			buf = (timeValue / (DateUtils.MINUTE_IN_MILLIS * 60));
			hours = buf < 10 ? "0" + buf : String.valueOf(buf);

			buf = ((timeValue / (DateUtils.MINUTE_IN_MILLIS)) % 60);
			minutes = buf < 10 ? "0" + buf : String.valueOf(buf);
		}

		String min = null;
		String sec = null;

		if (format.equals("mm:ss")) {
			long buf;

			buf = (timeValue / (DateUtils.SECOND_IN_MILLIS * 60));
			min = buf < 10 ? "0" + buf : String.valueOf(buf);

			buf = ((timeValue / DateUtils.SECOND_IN_MILLIS) % 60);
			sec = buf < 10 ? "0" + buf : String.valueOf(buf);
		}

		// min is set only for "mm:ss"; every other format takes the hours branch.
		if (min == null) {
			return hours + ":" + minutes;
		} else {
			return min + ":" + sec;
		}
	}
}
