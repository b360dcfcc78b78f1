/*
 * Keeps the static list of log listeners and each thread's session id, and derives the highest
 * severity any listener wants, which Log reads to decide whether to build a Node at all. Nodes
 * reach listeners only through the LogThread started by init(); before init() or after stop(),
 * addLogEntry drops them. Changes to the listener list and the recalculation of the severity
 * happen together under the list's lock.
 */
package de.dorlevex.server.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogManager {
	
	private static List<LogListener> _listeners = Collections.synchronizedList(new ArrayList<LogListener>());
	private static ThreadLocal<String> _sessionId = new ThreadLocal<String>();
	/**
	 * Never below ERROR: with listeners of severity 3 and 5 it becomes 5, and with none it is 1.
	 */
	private static int _maxServerity = Log.SERVERITY_ERROR;
	
	private static LogThread thread;
	
	public static void init() {
		thread = new LogThread();
		thread.start();
	}
	
	public static void stop() {
		if (thread != null) {
			thread.setStopped();
			thread = null;
		}
	}

	/**
	 * The session is set before the root Node is built, because the Node constructor copies the
	 * thread's current session id.
	 */
	public static void attachToThread(String message, byte serverity, String sessionId) {
		removeUnusedListeners();
		attachToSession(sessionId);
		Log.push(new Node(null, serverity, message));
	}
	
	/**
	 * Only the node chain is cleared; the thread's session id stays set.
	 */
	public static void detachFromThread() {
		// Aktuelle Node des Threads entfernen
		Log.clear();
	}
	
	public static LogListener createListener(int serverity, String sessionId, long maxAge) {
		// Built outside the lock, since the constructor creates a temporary database file.
		LogListener listener = new LogListener(serverity, sessionId, maxAge);
		synchronized (_listeners) {
			_listeners.add(listener);
			calcMaxServerity();
		}
		return listener;
	}
	
	public static void removeListener(long logId) {
		// Listener schliessen und entfernen; closed after the lock is released, see
		// removeUnusedListeners
		LogListener removed = null;
		synchronized (_listeners) {
			for (LogListener listener : _listeners) {
				if (listener.getId() == logId) {
					removed = listener;
					_listeners.remove(listener);
					calcMaxServerity();
					break;
				}
			}
		}
		if (removed != null) {
			removed.close();
		}
	}
	
	public static LogListener getListener(long logId) {
		synchronized (_listeners) {
			for (LogListener listener : _listeners) {
				if (listener.getId() == logId) {
					return listener;
				}
			}
		}
		return null;
	}
	
	public static String getSessionID() {
		return _sessionId.get();
	}
	
	public static List<LogListener> getSessionListeners() {
		String sessionId = _sessionId.get();
		return getLogListeners(sessionId);
	}
	
	public static List<LogListener> getLogListeners() {
		// Aufräumen
		removeUnusedListeners();
		return new ArrayList<LogListener>(_listeners);
	}

	/**
	 * A listener with no session receives every session's entries; if the thread's session is
	 * null, only such global listeners match.
	 */
	private static List<LogListener> getLogListeners(String sessionId) {
		List<LogListener> result = new ArrayList<LogListener>();
		synchronized (_listeners) {
			for (LogListener listener : _listeners) {
				if ((listener.getSessionId() == null) ||
					(sessionId != null) && (listener.getSessionId().equals(sessionId))) {
					// Nur hinzufügen bei Nicht-Session-Spezifisch oder bei passendem Session-Objekt
					result.add(listener);
				}
			}
		}
		// Ergebnis-List zurückgeben
		return result;
	}

	public static void removeUnusedListeners() {
		try {
			// Expired listeners are taken out under the list lock but closed after it is released:
			// closing logs, and LogThread takes this lock while it holds its queue.
			List<LogListener> expiredListeners = new ArrayList<LogListener>();
			synchronized (_listeners) {
			for (LogListener listener : _listeners) {
				// Example: with maxAge 60000, a listener last used 120000 ms ago is expired; with
				// maxAge 0 it expires as soon as the clock moves past its last use.
				if (listener.getLastUsage() < (System.currentTimeMillis() - listener.getMaxAge())) {
					expiredListeners.add(listener);
				}
			}
			_listeners.removeAll(expiredListeners);
			calcMaxServerity();
			}
			for (LogListener listener : expiredListeners) {
				listener.close();
			}
		} catch (Throwable e) { Log.error(e); }
	}
	
	/**
	 * Callers hold the _listeners lock, which also guards this iteration over the synchronized
	 * list.
	 */
	private static void calcMaxServerity() {
		_maxServerity = Log.SERVERITY_ERROR;
		for (LogListener listener : _listeners) {
			_maxServerity = Math.max(_maxServerity, listener.getServerity());
		}
	}
	
	public static int getMaxServerity() {
		return _maxServerity;
	}

	public static void attachToSession(String sessionId) {
		_sessionId.set(sessionId);
	}
	
	public static void addLogEntry(Node node) {
		// Ohne Logging-Thread werden keine Logeinträge erfasst.
		if (thread != null) {
			thread.addLogEntry(node);
		}
	}
	
}
