/*
 * Collects events from across the server into a queue that a background EventThread, run by a
 * daemon Timer once a minute, writes out. start must be called before log has any effect, because
 * events are dropped while no task exists; stop cancels the timer, drains whatever is still queued
 * on the calling thread, and closes the task. The three log overloads all end in the one taking an
 * error string, which builds the Event from the arguments and the session. Event numbers are
 * grouped in series by area, as the German headings mark.
 */
package de.dorlevex.server.eventlog;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.process.Session;
import de.dorlevex.util.StringHelper;

import java.util.Date;
import java.util.Timer;

public class EventLog {

	
	// Eventnummern
	// 0-Serie: System

	public final static int EVENT_SYSTEM_START = 0;
	public final static int EVENT_SYSTEM_END = 1;
	
	// 10000-Serie: Datenmodell
	public final static int EVENT_MODEL_BUILD = 10000;
	public final static int EVENT_MODEL_CLOSE = 10001;
	public final static int EVENT_MODEL_DELETE = 10002;
	public final static int EVENT_DIMENSION_BUILD = 10003;
	public final static int EVENT_MODEL_SYNC = 10004;

	// 10100-Serie: Datenspeicher;
	public final static int EVENT_STORE_BUILD = 10100;
	public final static int EVENT_STORE_CLEAR = 10101;
	public final static int EVENT_STORE_CREATE = 10102;
	public final static int EVENT_STORE_REMOVE = 10103;

	// 10200-Serie: Abfragecaches
	public final static int EVENT_CACHE_SYNC = 10200;
	public final static int EVENT_CACHE_CLEAR = 10201;

	// 10300-Serie: Sessions
	public final static int EVENT_SESSION_START = 10300;
	public final static int EVENT_SESSION_END = 10301;
	public final static int EVENT_SESSION_KILL = 10302;

	// 10400-Serie: Lizenzverwaltung
	public final static int EVENT_LICENSE_ADD = 10400;
	public final static int EVENT_LICENSE_REMOVE = 10401;
	public final static int EVENT_LICENSE_UNLOCK = 10402;

	// 10500-Serie: Queries
	public final static int EVENT_QUERY_EXECUTE = 10500;
	public final static int EVENT_QUERY_EXPORT = 10502;

	// 10600-Serie: System
	public final static int EVENT_MAIL_SEND = 10600;

	// 10700-Serie: Anbindungen
	public final static int EVENT_READ_SQL = 10700;
	public final static int EVENT_READ_CSV = 10701;
	public final static int EVENT_WRITE_SQL = 10702;
	
	/**
	 * Timer period in milliseconds: the first run happens one minute after start and then once
	 * every minute.
	 */
	private static final long WAIT_TIME = 60000;

	/**
	 * Shared by all callers; null before start and after stop, which makes log a no-op.
	 */
	private static EventThread task;
	private static Timer thread;

	public static void start() {
		task = new EventThread();
		thread = new Timer("dorleVex Event Logger", true);
		thread.schedule(task, WAIT_TIME, WAIT_TIME);
	}

	public static void stop() {
		if (thread != null) {
			thread.cancel();
			// Runs the task once more on the calling thread so events queued since the last tick
			// are still written before shutdown.
			task.run();
			// EventThread.cancel also closes the event file.
			task.cancel();
			thread = null;
			task = null;
		}
	}

	public static void log(int event, Session session, String model,
			String query, String message, long duration) {
		log(event, session, model, query, message, duration, (String) null);
	}

	/**
	 * Reduces the throwable to text: its message if it has one, otherwise its toString, so a
	 * message-less exception still yields a non-null error and triggers an email.
	 */
	public static void log(int event, Session session, String model,
			String query, String message, long duration, Throwable e) {
		String msg = null;
		if (e != null) {
			if ((e instanceof IOlapError) && (e.getMessage() != null)) {
				msg = e.getMessage();
			} else if (e.getMessage() != null) {
				msg = e.getMessage();
			} else {
				msg = e.toString();
			}
		}
		log(event, session, model, query, message, duration, msg);
	}

	public static void log(int eventNum, Session session, String model,
			String query, String message, long duration, String errorMessage) {

		// A model name containing '~' marks a temporary model, whose events are discarded before
		// any Event is built.
		if ((model != null) && (model.indexOf('~') != -1)) {
			// Events aus temporären Modellen sollen nicht in die
			// Eventlog-Tabelle.
			return;
		}

		Event event = new Event();
		event.duration = duration;
		// Each text field is capped at 255 characters before it is queued, so EVENTLOG inserts and
		// mail subjects get bounded strings.
		event.errorMessage = StringHelper.limit(errorMessage, 255);
		event.eventNum = eventNum;
		event.model = StringHelper.limit(model, 255);
		event.query = StringHelper.limit(query, 255);
		event.text = StringHelper.limit(message, 255);
		event.timestamp = new Date();
		// Reading id and user from a broken session must not lose the event, so any failure
		// replaces both with a marker text.
		try {
			if (session != null) {
				event.sessionId = session.getId();
				event.user = session.getUser();
			}
		} catch (Throwable e) {
			event.sessionId = "INVALID SESSION";
			event.user = "INVALID SESSION";
		}

		// Events logged before start or after stop are dropped here.
		if (task != null) {
			task.addEvent(event);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		stop();
	}
}
