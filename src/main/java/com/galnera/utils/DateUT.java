package com.galnera.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app shows and stores them: day.month.year ("dd.MM.yyyy"); older rows may hold the
 * same date without leading zeros ("d.M.yyyy"), which changeDateFormat maps to and from. Times are
 * "HH:mm:ss".
 */
public class DateUT {

	private static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final String TIME_FORMAT = "HH:mm:ss";

	public static String getToday() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	public static String getTimeNow() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * The time with the given number of fields after the hour: 1 gives "HH:mm", 2 "HH:mm:ss".
	 */
	public static String getTimeNow(int fields) {
		return new SimpleDateFormat(fields == 1 ? "HH:mm" : TIME_FORMAT, Locale.US).format(new Date());
	}

	public static String formatDate(int day, int month, int year) {
		return String.format(Locale.US, "%02d.%02d.%04d", day, month, year);
	}

	/**
	 * Brings a stored date ("d.M.yyyy", "dd.MM.yyyy" or "yyyy-MM-dd") to "dd.MM.yyyy"; anything
	 * else comes back unchanged.
	 */
	public static String formatDate(String date) {
		if (date == null) return "";
		String[] parts = date.trim().split("[.\\-/]");
		if (parts.length != 3) return date;
		try {
			if (parts[0].length() == 4) {
				return formatDate(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
			}
			return formatDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (NumberFormatException e) {
			return date;
		}
	}

	/**
	 * The other stored layout of a day.month.year date: "05.01.2024" gives "5.1.2024" and back.
	 */
	public static String changeDateFormat(String date) {
		String[] parts = date.split("\\.");
		if (parts.length != 3) return date;
		try {
			int day = Integer.parseInt(parts[0]);
			int month = Integer.parseInt(parts[1]);
			int year = Integer.parseInt(parts[2]);
			if (parts[0].length() == 2 && parts[1].length() == 2) {
				return day + "." + month + "." + year;
			}
			return formatDate(day, month, year);
		} catch (NumberFormatException e) {
			return date;
		}
	}

	/**
	 * Parses a day.month.year date, with or without leading zeros; null when it can't.
	 */
	public static Date convertToDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setLenient(false);
		try {
			return format.parse(formatDate(date));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Today plus the given number of days.
	 */
	public static String calculateDateWithDelay(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return formatDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	/**
	 * The time between two "HH:mm:ss" times as "HH:mm:ss" (past midnight when end is before
	 * start); "" when either can't be read.
	 */
	public static String calculateTimespawn(String start, String end) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		try {
			long diff = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
			if (diff < 0) diff += 24 * 60 * 60;
			return String.format(Locale.US, "%02d:%02d:%02d", diff / 3600, (diff / 60) % 60, diff % 60);
		} catch (Exception e) {
			return "";
		}
	}
}
