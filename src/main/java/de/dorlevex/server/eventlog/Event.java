/*
 * Mutable record of one logged event, filled by EventLog and read by EventThread.
 */
package de.dorlevex.server.eventlog;

import java.util.Date;

public class Event {
	public Date timestamp;
	public int eventNum;
	public String sessionId;
	public String user;
	public String model;
	public String query;
	public String text;
	public long duration;
	public String errorMessage;
}
