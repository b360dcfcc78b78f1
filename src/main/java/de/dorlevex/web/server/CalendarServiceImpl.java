/*
 * Server side of the calendar RPC service: builds month-grid data for the client's locale, finds
 * the dimension key for a chosen date, and parses date strings against several patterns. Key
 * lookup goes through the query service of the current thread, and failures there or in parsing
 * are logged via showError and rethrown as GWTException.
 */
package de.dorlevex.web.server;

import de.dorlevex.util.DateHelper;
import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.calendar.CalendarService;
import de.dorlevex.web.client.portal.service.calendar.DatesInfo;
import de.dorlevex.web.client.portal.service.calendar.WeeksInfo;
import de.dorlevex.ws.data.KeyInfo;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarServiceImpl extends BasicServiceImpl implements CalendarService {

	/**
	 * Months use Calendar's 0-based numbering. The selected fields are read back after setting, so
	 * lenient Calendar rolls out-of-range input over, e.g. month 12 becomes January of the next
	 * year.
	 */
	public WeeksInfo calcWeeks(int displayYear, int displayMonth, int selectedYear, int selectedMonth, int selectedDay) throws GWTException {
		WeeksInfo result = new WeeksInfo();

		Locale locale = getThreadLocalLocale();
		Calendar selectionCalendar = Calendar.getInstance(locale);
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		result.weekdays = new String[7];
		int firstDay = selectionCalendar.getFirstDayOfWeek();
		for (int n = 0; n < 7; n++)
			result.weekdays[n] = symbols.getShortWeekdays()[(firstDay - 1 + n) % 7 + 1];
		selectionCalendar.set(Calendar.YEAR, selectedYear);
		selectionCalendar.set(Calendar.MONTH, selectedMonth);
		selectionCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
		result.selectedWeek = selectionCalendar.get(Calendar.WEEK_OF_YEAR);
		result.selectedDay = selectionCalendar.get(Calendar.DAY_OF_MONTH);
		result.selectedMonth = selectionCalendar.get(Calendar.MONTH);
		result.selectedYear = selectionCalendar.get(Calendar.YEAR);

		Calendar displayCalendar = Calendar.getInstance(locale);
		// Today's date is read before the calendar is moved to the displayed month.
		result.currentMonth = displayCalendar.get(Calendar.MONTH);
		result.currentYear = displayCalendar.get(Calendar.YEAR);
		result.currentDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
		displayCalendar.set(displayYear, displayMonth, 1);
		// 0-based column of the month's first day, e.g. a month starting on Sunday (1) with Monday
		// first gives 1-2 = -1, wrapped to column 6.
		result.firstDayInMonth = displayCalendar.get(Calendar.DAY_OF_WEEK) - firstDay;
		if (result.firstDayInMonth < 0)
			result.firstDayInMonth += 7;
		// 1-based weekend columns: with Monday first, Saturday is (7-2+7)%7+1 = 6 and Sunday is
		// (1-2+7)%7+1 = 7; with Sunday first they are 7 and 1.
		result.saturday = (7 - firstDay + 7) % 7 + 1;
		result.sunday = (1 - firstDay + 7) % 7 + 1;

		int[] weeks = new int[6];
		// Six rows always cover a month, stepping seven days from the 1st and taking each row's
		// week-of-year number.
		for (int n = 0; n < weeks.length; n++) {
			weeks[n] = displayCalendar.get(Calendar.WEEK_OF_YEAR);
			displayCalendar.add(Calendar.DAY_OF_MONTH, 7);
		}
		result.displayWeeks = weeks;

		return result;
	}

	public KeyInfo findDate(String model, String dimension, String pattern, int year, int month, int day) throws GWTException {
		try {
			Locale locale = getThreadLocalLocale();
			Calendar calendar = Calendar.getInstance(locale);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			String id = DateHelper.adjustAndFormatDate(pattern, calendar, locale);
			// Builds an expression such as FIND( Time,'<formatted id>' ), asking the query service
			// for at most one key; null is returned when none matches.
			String expression = new StringBuilder("FIND( ").append(dimension).append(",'").append(id).append("' )").toString();
			KeyInfo[] keys = getQueryService().calcKeys(getProcessID(), model, null, expression, 1);
			if (keys.length > 0)
				return keys[0];
			return null;
		}
		catch (Throwable e) {
			showError(e);
			throw new GWTException(e);
		}
	}

	/**
	 * Each index n of the result arrays belongs to patterns[n]. A null pattern, a null value or a
	 * value that fails to parse leaves zeros at that index, and parsing uses the default locale
	 * rather than the request locale.
	 */
	public DatesInfo parseDates(String[] patterns, String value1, String value2) throws GWTException {
		try {
			DatesInfo result = new DatesInfo();
			result.years1 = new int[patterns.length];
			result.months1 = new int[patterns.length];
			result.days1 = new int[patterns.length];
			result.years2 = new int[patterns.length];
			result.months2 = new int[patterns.length];
			result.days2 = new int[patterns.length];
			for (int n = 0; n < patterns.length; n++) {
				if (patterns[n] != null) {
					SimpleDateFormat format = new SimpleDateFormat(patterns[n]);
					if (value1 != null) {
						try {
							Calendar c = Calendar.getInstance();
							c.setTime(format.parse(value1));
							result.years1[n] = c.get(Calendar.YEAR);
							result.months1[n] = c.get(Calendar.MONTH);
							result.days1[n] = c.get(Calendar.DAY_OF_MONTH);
						}
						catch (Throwable e) {
						}
					}
					if (value2 != null) {
						try {
							Calendar c = Calendar.getInstance();
							c.setTime(format.parse(value2));
							result.years2[n] = c.get(Calendar.YEAR);
							result.months2[n] = c.get(Calendar.MONTH);
							result.days2[n] = c.get(Calendar.DAY_OF_MONTH);
						}
						catch (Throwable e) {
						}
					}
				}
			}
			return result;
		}
		catch (Throwable e) {
			showError(e);
			throw new GWTException(e);
		}
	}

}
