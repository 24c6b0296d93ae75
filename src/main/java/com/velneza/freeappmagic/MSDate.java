package com.velneza.freeappmagic;

import java.util.Calendar;
import java.util.Locale;

/**
 * The app day: a local calendar day, named by its yyyyMMdd number (20240705). The data server's
 * dateString has the same form, so Integer.parseInt gives the key back unchanged.
 */
public class MSDate {

	private static final long DAY = 86400000L;

	/** The key of today's app day. */
	public static String FAMDateString() {
		return FAMDateString(0);
	}

	/** The key of the app day `days` days from today: -1 yesterday, 1 tomorrow. */
	public static String FAMDateString(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		int key = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100
				+ c.get(Calendar.DAY_OF_MONTH);
		return String.valueOf(key);
	}

	/**
	 * Milliseconds until the next local midnight, in (0, 86400000]. It is measured on the wall
	 * clock (24:00:00 minus the time of day), so on a daylight-saving day it stays in that range
	 * and still starts again at a full day right after midnight.
	 */
	public static long tomorrowCountdown() {
		Calendar c = Calendar.getInstance();
		long sinceMidnight = c.get(Calendar.HOUR_OF_DAY) * 3600000L
				+ c.get(Calendar.MINUTE) * 60000L
				+ c.get(Calendar.SECOND) * 1000L
				+ c.get(Calendar.MILLISECOND);
		return DAY - sinceMidnight;
	}

	/** The countdown as HH:MM:SS, for example "07:04:09"; "24:00:00" right at midnight. */
	public static String tomorrowCountdownPretty() {
		long seconds = tomorrowCountdown() / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d",
				seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
