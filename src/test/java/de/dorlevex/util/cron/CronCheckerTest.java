/*
 * Checks CronChecker, built from a start time, an end time and a five-field cron pattern, whose
 * checkTrigger says whether the pattern falls due inside that window. The time helper builds local
 * times with a one-based month. Each assertion frames a window just around, or just past, a known
 * firing.
 */
package de.dorlevex.util.cron;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

public class CronCheckerTest {

	private static long time(int year, int month, int day, int hour, int minute) {
		// Converts to Calendar's zero-based month, so time(2013, 7, 1, 2, 29) is 1 July at 02:29.
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
	}

	private static boolean fires(String pattern, long from, long to) {
		return new CronChecker(from, to, pattern).checkTrigger();
	}

	@Test
	public void windowExcludesStartAndIncludesEnd() {
		// daily at 02:30
		assertTrue(fires("30 2 * * *", time(2013, 7, 1, 2, 29), time(2013, 7, 1, 2, 30)));
		// The start instant itself is excluded, so a window opening exactly at 02:30 holds no
		// firing.
		assertFalse(fires("30 2 * * *", time(2013, 7, 1, 2, 30), time(2013, 7, 1, 2, 40)));
		// A day-long window from 03:00 to 03:00 the next day contains 02:30 on 2 July.
		assertTrue(fires("30 2 * * *", time(2013, 7, 1, 3, 0), time(2013, 7, 2, 3, 0)));
	}

	@Test
	public void listsRangesStepsAndNames() {
		// every 15 minutes from 8 to 17 on weekdays; 1 July 2013 is a Monday
		String pattern = "*/15 8-17 * * MON-FRI";
		assertTrue(fires(pattern, time(2013, 7, 1, 8, 50), time(2013, 7, 1, 9, 0)));
		// From 08:46 to 08:59 there is no quarter hour: 08:45 lies before the start and 09:00
		// after the end.
		assertFalse(fires(pattern, time(2013, 7, 1, 8, 46), time(2013, 7, 1, 8, 59)));
		// Saturday 6 and Sunday 7 July lie outside MON-FRI.
		assertFalse(fires(pattern, time(2013, 7, 6, 0, 0), time(2013, 7, 7, 23, 59)));
		// Lower-case month names in a list are accepted, and the end 1 July 00:00 is included.
		assertTrue(fires("0 0 1 jan,jul *", time(2013, 6, 2, 0, 0), time(2013, 7, 1, 0, 0)));
	}

	@Test
	public void restrictedDayOfMonthOrDayOfWeek() {
		// the 15th or any Sunday: Sunday 7 July 2013 fires although it is not the 15th
		assertTrue(fires("0 12 15 * 0", time(2013, 7, 2, 0, 0), time(2013, 7, 7, 23, 0)));
		// Monday 8 to Saturday 13 July holds neither a 15th nor a Sunday.
		assertFalse(fires("0 12 15 * 0", time(2013, 7, 8, 0, 0), time(2013, 7, 13, 23, 0)));
	}

	@Test
	public void nullPatternNeverFires() {
		assertFalse(fires(null, 0, time(2013, 7, 1, 0, 0)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void invalidPatternIsRejected() {
		// An out-of-range minute must surface as IllegalArgumentException from construction or
		// checkTrigger.
		fires("61 * * * *", 0, time(2013, 7, 1, 0, 0));
	}
}
