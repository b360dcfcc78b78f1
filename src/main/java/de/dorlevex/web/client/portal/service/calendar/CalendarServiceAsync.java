package de.dorlevex.web.client.portal.service.calendar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.ws.data.KeyInfo;

/**
 * Must mirror CalendarService method for method: same parameters in the same order, plus a
 * trailing AsyncCallback.
 */
public interface CalendarServiceAsync {
	/**
	 * Single shared proxy; every call goes through this instance.
	 */
	CalendarServiceAsync instance = (CalendarServiceAsync) GWT.create(CalendarService.class);
	void calcWeeks(final int year, final int month, final int day, final int saturday, final int sunday, AsyncCallback<WeeksInfo> async);
	void parseDates(String[] keys, String format1, String format2, AsyncCallback<DatesInfo> async);
	void findDate(String format, String key, String dimension, int year, int quarter,int month, AsyncCallback<KeyInfo> async);
}
