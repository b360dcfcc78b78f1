package de.dorlevex.util.cron;

import java.util.BitSet;
import java.util.Calendar;

/**
 * Checks whether a classic 5-field cron pattern ("minute hour day-of-month month day-of-week")
 * fires within a time window. Each field takes '*', numbers, ranges "a-b", lists "a,b" and steps
 * "* /n" or "a-b/n"; months and weekdays also take English names (JAN, MON). Weekdays run from 0
 * (Sunday) to 7 (Sunday again). When both day fields are restricted, a day matches if either one
 * matches, as in cron.
 */
public class CronChecker {

	private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
			"NOV", "DEC" };
	private static final String[] DAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	/** No pattern fires later than this many years after the window start (e.g. 30 February). */
	private static final int MAX_YEARS = 8;

	private long from;
	private long to;
	private String pattern;

	/**
	 * @param from window start in milliseconds (excluded)
	 * @param to window end in milliseconds (included)
	 * @param pattern the cron pattern; null or blank never fires
	 */
	public CronChecker(long from, long to, String pattern) {
		this.from = from;
		this.to = to;
		this.pattern = pattern;
	}

	/**
	 * True if the pattern fires at a whole minute in (from, to] of the default time zone.
	 *
	 * @throws IllegalArgumentException if the pattern is not a valid cron pattern
	 */
	public boolean checkTrigger() {
		if (pattern == null || pattern.trim().length() == 0 || to <= from) {
			return false;
		}
		String[] fields = pattern.trim().split("\\s+");
		if (fields.length != 5) {
			throw new IllegalArgumentException("Invalid cron pattern '" + pattern + "': 5 fields expected");
		}
		BitSet minutes = parseField(fields[0], 0, 59, null);
		BitSet hours = parseField(fields[1], 0, 23, null);
		BitSet days = parseField(fields[2], 1, 31, null);
		BitSet months = parseField(fields[3], 1, 12, MONTHS);
		BitSet weekdays = parseField(fields[4], 0, 7, DAYS);
		if (weekdays.get(7)) {
			weekdays.set(0);
		}
		boolean anyDay = fields[2].equals("*") || fields[2].equals("?");
		boolean anyWeekday = fields[4].equals("*") || fields[4].equals("?");

		// first whole minute after from
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, 1);
		int lastYear = c.get(Calendar.YEAR) + MAX_YEARS;
		while (c.getTimeInMillis() <= to && c.get(Calendar.YEAR) <= lastYear) {
			if (!months.get(c.get(Calendar.MONTH) + 1)) {
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.MONTH, 1);
				continue;
			}
			boolean dayMatch = days.get(c.get(Calendar.DAY_OF_MONTH));
			boolean weekdayMatch = weekdays.get(c.get(Calendar.DAY_OF_WEEK) - 1);
			boolean dayOk;
			if (anyDay || anyWeekday) {
				dayOk = dayMatch && weekdayMatch;
			} else {
				dayOk = dayMatch || weekdayMatch;
			}
			if (!dayOk) {
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.DAY_OF_MONTH, 1);
				continue;
			}
			if (!hours.get(c.get(Calendar.HOUR_OF_DAY))) {
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.HOUR_OF_DAY, 1);
				continue;
			}
			if (!minutes.get(c.get(Calendar.MINUTE))) {
				c.add(Calendar.MINUTE, 1);
				continue;
			}
			return true;
		}
		return false;
	}

	private BitSet parseField(String field, int min, int max, String[] names) {
		BitSet result = new BitSet(max + 1);
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash != -1) {
				step = parseValue(part.substring(slash + 1), 1, Integer.MAX_VALUE, null);
				part = part.substring(0, slash);
			}
			int start;
			int end;
			if (part.equals("*") || part.equals("?")) {
				start = min;
				end = max;
			} else {
				int dash = part.indexOf('-');
				if (dash != -1) {
					start = parseValue(part.substring(0, dash), min, max, names);
					end = parseValue(part.substring(dash + 1), min, max, names);
				} else {
					start = parseValue(part, min, max, names);
					// "5/15" runs from 5 to the end of the range
					end = slash != -1 ? max : start;
				}
			}
			if (start > end) {
				throw new IllegalArgumentException("Invalid cron pattern '" + pattern + "': range " + part);
			}
			for (int n = start; n <= end; n += step) {
				result.set(n);
			}
		}
		return result;
	}

	private int parseValue(String text, int min, int max, String[] names) {
		if (names != null) {
			for (int n = 0; n < names.length; n++) {
				if (names[n].equalsIgnoreCase(text)) {
					// month names start at 1, weekday names at 0
					return n + min;
				}
			}
		}
		try {
			int value = Integer.parseInt(text);
			if (value >= min && value <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalArgumentException("Invalid cron pattern '" + pattern + "': value '" + text + "'");
	}
}
