/*
 * Declares the calendar calls that the GWT client makes over RPC at the "CalendarService" path
 * under the module base URL. The server implements this interface, and client code calls the
 * matching methods of CalendarServiceAsync instead. Each method declares GWTException for
 * failures.
 */
package de.dorlevex.web.client.portal.service.calendar;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.ws.data.KeyInfo;

@RemoteServiceRelativePath("CalendarService")
public interface CalendarService extends RemoteService {
	WeeksInfo calcWeeks(int displayYear, int displayMonth, int selectedYear, int selectedMonth, int selectedDay) throws GWTException;
	DatesInfo parseDates(String[] patterns, String value1, String value2) throws GWTException;
	KeyInfo findDate(String model, String dimension, String pattern, int year, int month,int day) throws GWTException;
}
