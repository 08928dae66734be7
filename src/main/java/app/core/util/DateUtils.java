package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	public static boolean isSameDay(Date first, Date second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** "5 minutes ago" and the like, counted from now. */
	public static String formatRelative(Context context, Date date, TimeZone timeZone) {
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		DateFormat format = android.text.format.DateFormat.getDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
