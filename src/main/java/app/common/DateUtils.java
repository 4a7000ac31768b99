/*
 * Static date helpers: a same-day test in the device's default time zone, and time and date
 * strings in the device's locale, shown for a given zone.
 */
package app.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	public static boolean isSameDay(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		// Two dates match only when both the year and the day of the year agree in the default
		// zone; 31 Dec and 1 Jan differ in both, and the same date a year apart differs only in
		// YEAR.
		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The pattern follows the device's 12- or 24-hour setting; the zone is set on the formatter so
	 * the text shows the clock in timeZone, not the device's zone.
	 */
	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
