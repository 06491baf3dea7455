package com.jallemex.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are read and written in GMT.
 */
public class DateTimeUtils {
	/**
	 * The longer pattern comes first. parse stops once the date is read, so the date-only pattern
	 * would also accept a date-time text and drop its time.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * Reads a date and time, or a date alone; null when the text is neither.
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : DATE_PATTERNS) {
			// A new format is made on every call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/**
	 * time is in milliseconds since the epoch, as Date takes it.
	 */
	public static String formatGMTUnixTime(long time, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}
}
