package de.dorlevex.web.client.portal.service.calendar;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.ws.data.KeyInfo;

/**
 * Resolved against the module base URL, so it must match the servlet mapping for this service.
 */
@RemoteServiceRelativePath("CalendarService")
public interface CalendarService extends RemoteService {
	/**
	 * Every failure reaches the client as GWTException, the only exception declared.
	 */
	WeeksInfo calcWeeks(int year, int month, int day, int saturday, int sunday) throws GWTException;
	DatesInfo parseDates(String[] dates, String format1, String format2) throws GWTException;
	KeyInfo findDate(String format, String key, String dimension, int year, int quarter,int month) throws GWTException;
}
