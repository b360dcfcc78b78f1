/*
 * Checks DateHelper's extra pattern letters and its week adjustment. Each test builds a calendar
 * with isoDay and compares the output of formatDate or adjustAndFormatDate with fixed strings. In
 * formatDate, the first boolean moves the year to the week's year. Setting the second boolean as
 * well also moves month and quarter, as the paired assertions show.
 */
package de.dorlevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class DateHelperTest {

	/** ISO weeks: Monday first, at least 4 days in the first week. */
	private static Calendar isoDay(int year, int month, int day) {
		// Calendar months are zero-based, hence month - 1, so isoDay(2013, 8, 15) is 15 August.
		Calendar c = new GregorianCalendar(year, month - 1, day);
		c.setFirstDayOfWeek(Calendar.MONDAY);
		// With four minimal days, the week of Friday 1 January 2021 has only three days in 2021,
		// so it counts as week 53 of 2020.
		c.setMinimalDaysInFirstWeek(4);
		return c;
	}

	@Test
	public void quarterAndHalfYear() {
		Calendar c = isoDay(2013, 8, 15);
		assertEquals("2013-Q3", DateHelper.formatDate("yyyy-'Q'q", c, Locale.GERMAN, false, false));
		// August lies in the second half of the year, so 'a' gives 2 while MM stays 08.
		assertEquals("2013/2 08", DateHelper.formatDate("yyyy/a MM", c, Locale.GERMAN, false, false));
		assertEquals("03", DateHelper.formatDate("qq", c, Locale.GERMAN, false, false));
	}

	@Test
	public void yearIsAdjustedToTheWeek() {
		// 1 January 2021 is a Friday and lies in week 53 of 2020
		Calendar c = isoDay(2021, 1, 1);
		assertEquals("2021-W53", DateHelper.formatDate("yyyy-'W'ww", c, Locale.GERMAN, false, false));
		assertEquals("2020-W53", DateHelper.formatDate("yyyy-'W'ww", c, Locale.GERMAN, true, false));
	}

	@Test
	public void monthAndQuarterAreAdjustedToTheWeek() {
		// Monday 30 September 2013 starts a week whose Thursday is 3 October
		Calendar c = isoDay(2013, 9, 30);
		assertEquals("2013-09 q3", DateHelper.formatDate("yyyy-MM 'q'q", c, Locale.GERMAN, true, false));
		// With both flags, month and quarter follow the week's Thursday, 3 October, giving October
		// and Q4.
		assertEquals("2013-10 q4", DateHelper.formatDate("yyyy-MM 'q'q", c, Locale.GERMAN, true, true));
	}

	@Test
	public void adjustOnlyWithWeekField() {
		Calendar c = isoDay(2021, 1, 1);
		assertEquals("2021-01", DateHelper.adjustAndFormatDate("yyyy-MM", c, Locale.GERMAN));
		// The pattern without 'ww' is left alone, but the one with 'ww' moves to the week's year
		// and month, December 2020.
		assertEquals("2020-12-53", DateHelper.adjustAndFormatDate("yyyy-MM-ww", c, Locale.GERMAN));
	}

	@Test
	public void quotedPartsAreRemovedAndNullStaysNull() {
		assertEquals("yyyyww", DateHelper.removeEscapes("yyyy'-W'ww"));
		// A doubled quote inside a quoted part belongs to that part, so the whole 'o''clock' is
		// removed.
		assertEquals("yyyy", DateHelper.removeEscapes("yyyy'o''clock'"));
		assertNull(DateHelper.formatDate(null, isoDay(2013, 1, 1), Locale.GERMAN, false, false));
	}
}
