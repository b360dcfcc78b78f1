/*
 * Result of CalendarService.parseDates: two groups of year, month and day int arrays, carried over
 * GWT RPC in public fields.
 */
package de.dorlevex.web.client.portal.service.calendar;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class DatesInfo implements Serializable, IsSerializable {
	public int[] years1;
	public int[] months1;
	public int[] days1;
	public int[] years2;
	public int[] months2;
	public int[] days2;
}
