/*
 * Formats millisecond timestamps for the guide as a short local time or a full weekday name. Both
 * formatters are static instances shared by every caller, and they use the default locale in
 * effect when the class loads.
 */
package com.allarel.nextpvr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EPGUtil {

	private static final String TAG = "EPGUtil";

	private static DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
	private static SimpleDateFormat dayNameFormatter = new SimpleDateFormat("EEEE");

	public static String getShortTime(long ticks) {
		Date d = new Date(ticks);
		return timeFormatter.format(d);
	}

	public static String getWeekdayName(long ticks) {
		Date d = new Date(ticks);
		return dayNameFormatter.format(d);
	}

}
