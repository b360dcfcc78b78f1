package de.dorlevex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats calendars with SimpleDateFormat patterns that know two more letters: 'q' is the quarter
 * (1-4) and 'a' the half year (1-2), the two pseudo fields the time key loader steps by. Text in
 * single quotes is literal, '' is a quote.
 */
public class DateHelper {

	/**
	 * Formats the calendar with its own week settings and time zone. With adjustYearsToWeeks the
	 * year fields ('y') give the year the week belongs to, with adjustMonthsToWeeks the month and
	 * quarter fields give the month the week belongs to. A week belongs to the month and year of its
	 * day at offset 7 - minimalDaysInFirstWeek from the week start (the Thursday for ISO weeks), so
	 * 2020-12-31 formats as "2020-53" with "yyyy-ww" and 2021-01-01 also as "2020-53" when adjusted.
	 * A null pattern gives null.
	 */
	public static String formatDate(String pattern, Calendar calendar, Locale locale, boolean adjustYearsToWeeks,
			boolean adjustMonthsToWeeks) {
		if (pattern == null) {
			return null;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		Calendar weekCalendar = calendar;
		if (adjustYearsToWeeks || adjustMonthsToWeeks) {
			weekCalendar = getWeekDay(calendar);
		}
		Calendar yearCalendar = adjustYearsToWeeks ? weekCalendar : calendar;
		Calendar monthCalendar = adjustMonthsToWeeks ? weekCalendar : calendar;

		// Runs of ordinary pattern text are formatted as a whole by SimpleDateFormat; the special
		// and adjusted fields are formatted one by one in between.
		StringBuilder result = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		int n = 0;
		while (n < pattern.length()) {
			char c = pattern.charAt(n);
			int end = n;
			if (c == '\'') {
				end = findQuoteEnd(pattern, n);
			} else {
				while (end < pattern.length() && pattern.charAt(end) == c) {
					end++;
				}
			}
			String field = pattern.substring(n, end);
			String text = null;
			if (c == 'q') {
				text = pad(monthCalendar.get(Calendar.MONTH) / 3 + 1, field.length());
			} else if (c == 'a') {
				text = pad(monthCalendar.get(Calendar.MONTH) / 6 + 1, field.length());
			} else if (c == 'y' && adjustYearsToWeeks) {
				text = format(field, yearCalendar, locale);
			} else if ((c == 'M' || c == 'L') && adjustMonthsToWeeks) {
				text = format(field, monthCalendar, locale);
			}
			if (text == null) {
				plain.append(field);
			} else {
				result.append(format(plain.toString(), calendar, locale)).append(text);
				plain.setLength(0);
			}
			n = end;
		}
		return result.append(format(plain.toString(), calendar, locale)).toString();
	}

	/**
	 * Formats with formatDate; year and month are adjusted to weeks when the pattern has a week
	 * field. A null locale stands for the default locale.
	 */
	public static String adjustAndFormatDate(String pattern, Calendar calendar, Locale locale) {
		if (pattern == null) {
			return null;
		}
		boolean adjust = removeEscapes(pattern).contains("w");
		return formatDate(pattern, calendar, locale, adjust, adjust);
	}

	/**
	 * Drops the quoted parts of a pattern, so "yyyy'-W'ww" gives "yyyyww".
	 */
	public static String removeEscapes(String pattern) {
		if (pattern == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int n = 0;
		while (n < pattern.length()) {
			if (pattern.charAt(n) == '\'') {
				n = findQuoteEnd(pattern, n);
			} else {
				result.append(pattern.charAt(n++));
			}
		}
		return result.toString();
	}

	/**
	 * Index just after the quoted part that starts at start ('' counts as one quoted part).
	 */
	private static int findQuoteEnd(String pattern, int start) {
		int n = start + 1;
		while (n < pattern.length()) {
			if (pattern.charAt(n) == '\'') {
				if (n + 1 < pattern.length() && pattern.charAt(n + 1) == '\'' && n > start + 1) {
					// doubled quote inside a quoted part
					n += 2;
					continue;
				}
				return n + 1;
			}
			n++;
		}
		return n;
	}

	/**
	 * The day of the calendar's week that decides which year and month the week belongs to.
	 */
	private static Calendar getWeekDay(Calendar calendar) {
		Calendar result = (Calendar) calendar.clone();
		int offset = (result.get(Calendar.DAY_OF_WEEK) - result.getFirstDayOfWeek() + 7) % 7;
		result.add(Calendar.DAY_OF_MONTH, 7 - result.getMinimalDaysInFirstWeek() - offset);
		return result;
	}

	private static String format(String pattern, Calendar calendar, Locale locale) {
		if (pattern.length() == 0) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setCalendar((Calendar) calendar.clone());
		return format.format(calendar.getTime());
	}

	private static String pad(int value, int length) {
		StringBuilder result = new StringBuilder(Integer.toString(value));
		while (result.length() < length) {
			result.insert(0, '0');
		}
		return result.toString();
	}
}
