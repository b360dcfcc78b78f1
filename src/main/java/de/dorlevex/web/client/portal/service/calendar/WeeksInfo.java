/*
 * Result of CalendarService.calcWeeks, carried over GWT RPC in public fields: an int array of
 * weeks, the selected and current year, month and day, weekday name strings, and the saturday and
 * sunday ints.
 */
package de.dorlevex.web.client.portal.service.calendar;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class WeeksInfo implements Serializable, IsSerializable {
	public int[] displayWeeks;
	public int selectedWeek;
	public int selectedDay;
	public int selectedMonth;
	public int selectedYear;
	public int firstDayInMonth;
	public int currentMonth;
	public int currentYear;
	public int currentDay;
	public String[] weekdays;
	public int saturday;
	public int sunday;
}
