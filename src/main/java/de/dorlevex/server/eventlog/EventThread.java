/*
 * Drains queued events on each timer tick and sends each one to up to three sinks: an EVENTLOG
 * database table, a comma-separated text file, and, for events with an error message, an email.
 * Each run first records a SYSTEMLOG row with JVM memory figures and the session count, and at
 * most once per hour deletes rows of both tables older than the configured age for this server.
 * EventLog feeds the queue through addEvent from any thread and triggers run; the data source and
 * the file writer are looked up on first use and kept for the task's lifetime. cancel closes the
 * file.
 */
package de.dorlevex.server.eventlog;

import de.dorlevex.server.Engine;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.util.ServerNameHelper;
import de.dorlevex.util.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sql.DataSource;

public class EventThread extends TimerTask {

	private DateFormat _eventTimeFormat;
	private DateFormat _eventDisplayFormat;
	/**
	 * A concurrent queue lets request threads add events while the timer thread polls them.
	 */
	private Queue<Event> eventList = new ConcurrentLinkedQueue<Event>();
	private DataSource _datasource = null;
	private boolean _datasourceLoaded = false;
	/**
	 * Starting at zero makes the first run always perform a cleanup.
	 */
	private long _lastDeleteTimestamp = 0;
	/**
	 * Set once the open attempt has been made, whether or not a file resulted.
	 */
	private boolean _writerOpened = false;
	private BufferedWriter _bufferedWriter;
	private FileWriter _writer;

	public EventThread() {
		// Fixed-width fields from year down to millisecond, so these strings sort the same way as
		// the times they encode; the cleanup query relies on this.
		_eventTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		_eventDisplayFormat = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM);
	}

	public void addEvent(Event event) {
		eventList.add(event);
	}

	@Override
	public void run() {
		try {
			logSystem();
			deleteOldEntries();
			// Events are taken in arrival order; each passes through database, file and mail in
			// turn. An exception escaping a sink ends this run's loop, and the events still queued
			// wait for the next tick.
			while (eventList.size() > 0) {
				final Event event = eventList.poll();
				storeEvent(event);
				writeEvent(event);
				sendEvent(event);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one EVENTLOG row per event, opening and closing a connection each time; without a
	 * configured data source the event only goes to the other sinks.
	 */
	private void storeEvent(Event event) {
		try {
			getDatasource();
			if (_datasource == null) {
				return;
			}

			Connection connection = _datasource.getConnection();
			// Auto-commit is off, so the row becomes visible only through the commit below.
			connection.setAutoCommit(false);
			try {
				String sql = "INSERT INTO EVENTLOG ( SERVERNAME, EVENTTIME, EVENTNUM, SESSIONID, USERNAME, MODELNAME, QUERYNAME, EVENTTEXT, DURATION, ERRORMESSAGE )"
						+ " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
				PreparedStatement stmt = connection.prepareStatement(sql);
				stmt.setString(1, ServerNameHelper.getServerName());
				stmt.setString(2, _eventTimeFormat.format(event.timestamp));
				stmt.setInt(3, event.eventNum);
				stmt.setString(4, event.sessionId);
				stmt.setString(5, event.user);
				stmt.setString(6, event.model);
				stmt.setString(7, event.query);
				stmt.setString(8, event.text);
				stmt.setLong(9, event.duration);
				stmt.setString(10, event.errorMessage);
				stmt.execute();
				stmt.close();
				// A failed commit is ignored; the connection is still closed in the finally block.
				try {
					connection.commit();
				} catch (Throwable e2) {
				}
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one line per event with quoted text fields and an unquoted duration; null fields
	 * appear as the text null inside quotes because of string concatenation.
	 */
	private void writeEvent(Event event) {
		try {
			BufferedWriter writer = getWriter();
			if (writer == null) {
				return;
			}
			writer.write("\"" + _eventTimeFormat.format(event.timestamp)
					+ "\"");
			writer.write(",");
			writer.write("\"" + getEventName(event.eventNum) + "\"");
			writer.write(",");
			writer.write("\"" + event.sessionId + "\"");
			writer.write(",");
			writer.write("\"" + event.user + "\"");
			writer.write(",");
			writer.write("\"" + event.model + "\"");
			writer.write(",");
			writer.write("\"" + event.query + "\"");
			writer.write(",");
			writer.write("\"" + event.text + "\"");
			writer.write(",");
			writer.write(Long.toString(event.duration));
			writer.write(",");
			writer.write("\"" + event.errorMessage + "\"");
			writer.newLine();
			// Flushing after each line keeps the file current even if close is never reached.
			writer.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only events carrying an error message produce an email, sent on its own thread so the drain
	 * loop is not held up.
	 */
	private void sendEvent(Event event) {
		if (event.errorMessage != null) {
			try {
				String displayTimestamp = _eventDisplayFormat
						.format(event.timestamp);
				// The subject holds at most 50 characters of the error; the full text goes in the
				// body.
				String shortErrorMessage = StringHelper.limit(event.errorMessage, 50);
				// Duration is kept in milliseconds and shown in seconds, e.g. 1500 becomes 1.5s.
				ErrorNotificator.sendErrorNotificationAsync(event.sessionId, 
					"dorleVex Event: Server=" + ServerNameHelper.getServerName() + ", Event=" + event + ", Error=" + shortErrorMessage, 
					"Timestamp...: " + displayTimestamp + "\n"
					+ "Server......: " + ServerNameHelper.getServerName() + "\n"
					+ "Event.......: " + event + "\n"
					+ "Event-Name..: " + getEventName(event.eventNum) + "\n"
					+ "Session.....: " + event.sessionId + "\n"
					+ "User........: " + event.user + "\n"
					+ "Model.......: " + event.model + "\n"
					+ "Query.......: " + event.query + "\n"
					+ "Remark......: " + event.text + "\n"
					+ "Duration....: " + ((double) event.duration / 1000d)
					+ "s\n" + "Error.......: " + event.errorMessage);
			} catch (Throwable e2) {
			}
		}
	}

	/**
	 * Writes one SYSTEMLOG snapshot per run, about once a minute, with free, max and total heap
	 * bytes and the current session count.
	 */
	private void logSystem() {
		try {
			getDatasource();
			if (_datasource == null) {
				return;
			}

			Connection connection = _datasource.getConnection();
			try {
				String sql = "INSERT INTO SYSTEMLOG ( SERVERNAME, EVENTTIME, FREEMEMORY, MAXMEMORY, TOTALMEMORY, SESSIONCOUNT )"
						+ " VALUES ( ?, ?, ?, ?, ?, ? )";
				PreparedStatement stmt = connection.prepareStatement(sql);
				stmt.setString(1, ServerNameHelper.getServerName());
				stmt.setString(2, _eventTimeFormat.format(new Date()));
				stmt.setLong(3, Runtime.getRuntime().freeMemory());
				stmt.setLong(4, Runtime.getRuntime().maxMemory());
				stmt.setLong(5, Runtime.getRuntime().totalMemory());
				stmt.setInt(6, Engine.getConfig().getSessionManager().getSessionCount());
				stmt.execute();
				stmt.close();
				try {
					connection.commit();
				} catch (Throwable e2) {
				}
			} finally {
				connection.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void deleteOldEntries() {
		try {
			long hour = 60 * 60 * 1000;

			// Maximal 1xpro Stunde ausführen
			if (_lastDeleteTimestamp < System.currentTimeMillis() - hour) {
				_lastDeleteTimestamp = System.currentTimeMillis();
				int maxEventAge = Engine.getConfig().getMaxEventAge();
				// The configured age is in hours; 48 gives 48 * 3600000 = 172800000 ms. hour is a
				// long, so the product is computed as long.
				deleteOldEntries(maxEventAge * hour);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both deletes run in one transaction and touch only this server's rows, so servers sharing
	 * the tables keep their own history.
	 */
	private void deleteOldEntries(long maxAge) throws SQLException {
		getDatasource();
		if (_datasource == null) {
			return;
		}

		Connection connection = _datasource.getConnection();
		connection.setAutoCommit(false);
		try {
			long minTimestamp = System.currentTimeMillis() - maxAge;
			String minTimestampString = _eventTimeFormat.format(new Date(
					minTimestamp));
			Log.debug("Removing Eventlog-Entries for server "
					+ ServerNameHelper.getServerName() + " older than "
					+ minTimestampString);
			// A plain string comparison on EVENTTIME works because of the fixed-width time format.
			String sql1 = "DELETE FROM EVENTLOG WHERE EVENTTIME < ? AND SERVERNAME = ?";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, minTimestampString);
			stmt1.setString(2, ServerNameHelper.getServerName());
			stmt1.execute();
			stmt1.close();
			String sql2 = "DELETE FROM SYSTEMLOG WHERE EVENTTIME < ? AND SERVERNAME = ?";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);
			stmt2.setString(1, minTimestampString);
			stmt2.setString(2, ServerNameHelper.getServerName());
			stmt2.execute();
			stmt2.close();
			try {
				connection.commit();
			} catch (Throwable e2) {
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Maps an event number to the label used in the file and the email; any number without a case
	 * returns Unknown.
	 */
	private static String getEventName(int event) {
		switch (event) {
		case EventLog.EVENT_CACHE_CLEAR:
			return "CACHE_CLEAR";
		case EventLog.EVENT_CACHE_SYNC:
			return "CACHE_SYNC";
		case EventLog.EVENT_DIMENSION_BUILD:
			return "DIMENSION_BUILD";
		case EventLog.EVENT_LICENSE_ADD:
			return "LICENSE_ADD";
		case EventLog.EVENT_LICENSE_UNLOCK:
			return "LICENSE_UNLOCK";
		case EventLog.EVENT_MAIL_SEND:
			return "MAIL_SEND";
		case EventLog.EVENT_MODEL_BUILD:
			return "MODEL_BUILD";
		case EventLog.EVENT_MODEL_CLOSE:
			return "MODEL_CLOSE";
		case EventLog.EVENT_MODEL_DELETE:
			return "MODEL_DELETE";
		case EventLog.EVENT_QUERY_EXECUTE:
			return "QUERY_EXECUTE";
		case EventLog.EVENT_QUERY_EXPORT:
			return "QUERY_EXPORT";
		case EventLog.EVENT_READ_SQL:
			return "READ_SQL";
		case EventLog.EVENT_SESSION_END:
			return "SESSION_END";
		case EventLog.EVENT_SESSION_KILL:
			return "SESSION_KILL";
		case EventLog.EVENT_SESSION_START:
			return "SESSION_START";
		case EventLog.EVENT_STORE_BUILD:
			return "STORE_BUILD";
		case EventLog.EVENT_STORE_CLEAR:
			return "STORE_CLEAR";
		case EventLog.EVENT_STORE_CREATE:
			return "STORE_CREATE";
		case EventLog.EVENT_STORE_REMOVE:
			return "STORE_REMOVE";
		case EventLog.EVENT_SYSTEM_END:
			return "SYSTEM_END";
		case EventLog.EVENT_SYSTEM_START:
			return "SYSTEM_START";
		}
		return "Unknown";

	}

	/**
	 * Opens the event file at most once per task; if no path is configured or opening fails, null
	 * is returned from then on and writeEvent skips the file.
	 */
	private BufferedWriter getWriter() {
		try {
			if (!_writerOpened) {

				// Set before the attempt so a failing open is not retried every minute.
				_writerOpened = true;
				String path = Engine.getConfig().getEventPath();

				if (path != null) {
					if (path.trim().length() > 0) {
						// Es wurde ein Pfad gefunden...
						File file = new File(path);
						// FileWriter without an append flag replaces any existing file, so each
						// new task starts the file empty.
						_writer = new FileWriter(file);
						_bufferedWriter = new BufferedWriter(_writer);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return _bufferedWriter;
	}

	/**
	 * Closes the file before the timer stops scheduling this task; EventLog.stop calls it after
	 * the final drain.
	 */
	@Override
	public boolean cancel() {
		close();
		return super.cancel();
	}

	/**
	 * Looks the data source up once; a null or failed lookup disables both tables for the task's
	 * lifetime.
	 */
	private DataSource getDatasource() {
		try {
			if (!_datasourceLoaded) {
				_datasourceLoaded = true;
				_datasource = Engine.getConfig().getEventDatasource();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return _datasource;
	}

	/**
	 * Closes both writers and clears them; close errors are ignored.
	 */
	private void close() {
		try {
			if (_bufferedWriter != null) {
				_bufferedWriter.close();
				_bufferedWriter = null;
			}
			if (_writer != null) {
				_writer.close();
				_writer = null;
			}
		} catch (IOException e) {
		}
	}

}
