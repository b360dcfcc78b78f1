/*
 * Asynchronous twin of CalendarService. GWT pairs each method with the one of the same name there
 * and appends an AsyncCallback. The call returns nothing, and the result or a GWTException reaches
 * the callback later.
 */
package de.dorlevex.web.client.portal.service.calendar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.ws.data.KeyInfo;

public interface CalendarServiceAsync {
	/**
	 * The proxy is created once by GWT.create and shared by every caller, since an interface field
	 * is implicitly static and final.
	 */
	CalendarServiceAsync instance = (CalendarServiceAsync) GWT.create(CalendarService.class);
	void calcWeeks(final int displayYear, final int displayMonth, final int selectedYear, final int selectedMonth, final int selectedDay, AsyncCallback<WeeksInfo> async);
	void parseDates(String[] patterns, String value1, String value2, AsyncCallback<DatesInfo> async);
	void findDate(String model, String dimension, String pattern, int year, int month,int day, AsyncCallback<KeyInfo> async);
}
