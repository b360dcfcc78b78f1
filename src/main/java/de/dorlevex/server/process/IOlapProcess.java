/*
 * Tracks a running server job so it can be listed, timed out and killed. Each instance registers
 * itself in a static registry when constructed, and leaves it through kill(), setFinished() or the
 * cleanup in listProcesses(). Processes form a tree via setParentProcess: kill and finish cascade
 * down to children, while progress and deadline extensions flow up to ancestors. Worker code must
 * poll checkInterrupt() and run SQL through executeQuery, because kill() only sets a flag and
 * cancels the registered statements.
 */
package de.dorlevex.server.process;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.log.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.map.ReferenceMap;

public class IOlapProcess implements Comparable<IOlapProcess> {
	private static class ThreadCollection {
		private List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

		private void attachCurrentThread() {
			Thread t = Thread.currentThread();
			threads.add(t);
		}
	};

	/**
	 * Source of generated process ids, read and incremented under the class lock so two concurrent
	 * constructors never get the same number.
	 */
	private static long nextProcessId = 0;
	
	/**
	 * Registry of live processes, each stored as both key and value; compound operations on it
	 * synchronize on the map itself.
	 */
	private static Map<IOlapProcess, IOlapProcess>processes = Collections.synchronizedMap(new ReferenceMap());

	private String processId;
	private long startTime;
	private String name;
	private long timeoutTimestamp;
	private Session session;
	/**
	 * Volatile so that a kill() issued from another thread is seen by the worker thread polling
	 * checkInterrupt().
	 */
	private volatile boolean isKilled = false;
	private boolean isFinished = false;
	private int progress;
	private SqlStatementCollection  sqlStatements = new SqlStatementCollection();
	private ThreadCollection threads = new ThreadCollection();
	private IOlapProcess parent;
	private List<IOlapProcess> children = Collections.synchronizedList(new ArrayList<IOlapProcess>());
	/**
	 * Time of the last full timeout check; it starts at zero, so the first checkInterrupt() call
	 * always performs the full check.
	 */
	private long lastCheck;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	public IOlapProcess(String query) throws LicenseException {
		this(query, Engine.getConfig().getSessionManager().createDummySession());
	}
	
	public IOlapProcess(String query, Session session) throws LicenseException {
		this(query, session, null);
	}
	
	/**
	 * A null id gets the next sequential number, while a supplied id is used as given. The
	 * deadline is the start time plus the configured transaction timeout, e.g. 10000 + 60000 =
	 * 70000 ms.
	 */
	public IOlapProcess(String query, Session session, String id) throws LicenseException {
		if (id == null) {
			synchronized(IOlapProcess.class) {
				id = Long.toString(nextProcessId++);
			}
		}
		
		this.processId = id;
		this.startTime = System.currentTimeMillis();
		this.name = query;
		this.timeoutTimestamp = startTime + Engine.getConfig().getTransactionTimeout();
		this.session = session;

		synchronized(processes) {
			processes.put(this, this);
		}
		
		threads.attachCurrentThread();
	}
	
	public String getProcessId() {
		return processId;
	}
	
	public long getTimeoutTimestamp() {
		return timeoutTimestamp;
	}
	
	public long getTimeout() {
		return timeoutTimestamp - System.currentTimeMillis();
	}
	
	public Session getSession() {
		return session;
	}

	/**
	 * Kills a running process. The process then throws an
	 * exception if a.) the running process uses checkInterrupt() or b.) the
	 * running process makes a database statement
	 * 
	 * Killing a process does NOT cancel a thread. If a process is NOT
	 * executing checkInterrupt or SQL methods, it is not possible to
	 * forcibly kill the process
	 */	
	public void kill() {
		// A second kill returns here, so statements, children and the registry are handled only
		// once.
		if (isKilled) {
			return;
		}

		Log.trace("Killing " + this);
		isKilled = true;
		sqlStatements.cancelSQLStatements();
		
		// Iterates over a copy because each child.kill() calls removeChildProcess on this list.
		List<IOlapProcess> copy = new ArrayList<IOlapProcess>(children);
		for (IOlapProcess child: copy) {
			child.kill();
		}
		
		if (parent != null) {
			parent.removeChildProcess(this);
		}
		
		synchronized(processes) {
			processes.remove(this);
		}
	}
	
	public boolean isKilled() {
		return this.isKilled;
	}
	
	public void setFinished() {
		this.isFinished = true;

		synchronized(processes) {
			processes.remove(this);
		}

		List<IOlapProcess> copy = new ArrayList<IOlapProcess>(children);
		for (IOlapProcess child: copy) {
			if (child != null) {
				child.setFinished();
			}
		}

		if (parent != null) {
			parent.removeChildProcess(this);
		}
	}

	public boolean isFinished() {
		return isFinished;
	}
	
	public static Collection<IOlapProcess> listProcesses(Session session) {
		List<IOlapProcess> result = new ArrayList<IOlapProcess>();
		for (IOlapProcess p: listProcesses()) {
			if (p.session == session) {
				result.add(p);
			}
		}
		return result;
	}

	public static Collection<IOlapProcess> listProcesses() {
		synchronized(processes) {
			// The result is ordered by compareTo, that is by processId as text.
			TreeSet<IOlapProcess> result = new TreeSet<IOlapProcess>();
			List<IOlapProcess> invalidProcesses = new ArrayList<IOlapProcess>();
			for (IOlapProcess process : processes.keySet()) {
				try {
					if (!process.isFinished()) {
						// Any Throwable here, e.g. from a null session or a LicenseException from
						// getId(), marks the process as invalid.
						process.getSession().getId(); // Just to verify that the object is completely present
						result.add(process);
					}
				}
				catch (Throwable e) {
					invalidProcesses.add(process);
				}
			}
			// Invalid processes are dropped only after the loop, so the keySet iteration is not
			// disturbed.
			for (IOlapProcess process: invalidProcesses) {
				processes.remove(process);
			}
			return result;
		}
	}
	
	public static IOlapProcess getProcess(String id) {
		if (id == null) {
			return null;
		}

		synchronized(processes) {
			for (IOlapProcess process : processes.keySet()) {
				if (id.equals(process.getProcessId())) {
					return process;
				}
			}
			return null;
		}
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public String getName() {
		if (parent != null) {
			// Names are joined up the parent chain, e.g. parent "load" and child "dim" give
			// "load::dim".
			return parent.getName() + "::" + name;
		}
		return name;
	}

	public int compareTo(IOlapProcess o) {
		// Ids compare in string order, so "10" sorts before "9"; processes sharing an id compare
		// equal and collapse into one entry in the TreeSet of listProcesses().
		return processId.compareTo(o.processId);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return false;
	}
	
	/**
	 * Call this method regularly.
	 */		
	public void checkInterrupt() throws IOlapException {
		if (isKilled) {
			Log.debug("Process " + this + " killed");
			throw new IOlapError("Query killed");
		}
		long now = System.currentTimeMillis();
		// Throttles the remaining checks to at most one per 100 ms, while the killed flag is
		// checked on every call.
		if (now < lastCheck + 100) {
			return;
		}
		lastCheck = now;
		if (now >= getTimeoutTimestamp()) {
			Log.debug("Process " + this + " timed out");
			throw new IOlapError("Query timed out");
		}
		Thread thread = Thread.currentThread();
		if (thread.isInterrupted()) {
			Log.debug(this + " interrupted");
			throw new IOlapError("Query killed");
		}
		// A killed, timed-out or interrupted ancestor also stops this process; the parent applies
		// its own throttle.
		if (parent != null) {
			parent.checkInterrupt();
		}
	}
	
	/**
	 * A wrapper for Statement.executeQuery
	 * 
	 * This instance remembers the SQL statement and kills it on demand
	 */
	public ResultSet executeQuery(Statement stmt, String sql) throws SQLException {
		try {
			// The statement is registered only while executeQuery runs, so kill() can cancel it
			// during that time; the finally clause unregisters it even when the query fails.
			sqlStatements.addSQLStatment(stmt);
			return stmt.executeQuery(sql);
		}
		finally {
			sqlStatements.removeSQLStatment(stmt);
		}
	}
	
	/**
	 * A wrapper for Statement.executeQuery
	 * 
	 * This instance remembers the SQL statement and kills it on demand
	 */
	public ResultSet executeQuery(PreparedStatement stmt) throws SQLException {
		try {
			sqlStatements.addSQLStatment(stmt);
			return stmt.executeQuery();
		}
		finally {
			sqlStatements.removeSQLStatment(stmt);
		}
	}
	
	public void setTimeoutTimestamp(long timestamp) {
		this.timeoutTimestamp = timestamp;
		if (parent != null) {
			// A parent's deadline only grows: a parent at 5000 becomes 8000 when the child is set
			// to 8000, and stays 5000 when the child is set to 3000. This recurses through every
			// ancestor.
			long max = Math.max(timestamp, parent.getTimeoutTimestamp());
			parent.setTimeoutTimestamp(max);
		}
	}
	
	@Override
	public String toString() {
		try {
			String userInfo = "";
			if (session != null) {
				userInfo = " (" + session + ")";
			}
			String result = "Process ";
			if (processId != null) {
				result += processId + " ";
			}
			return result + name + userInfo;
		}
		catch (Throwable e) {
			return "Process (" + e.getMessage() + ")";
		}
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Progress is pushed to every ancestor, overwriting their value with the child's.
		if (parent != null) {
			parent.setProgress(progress);
		}
		this.progress = progress;
	}

	public void setParentProcess(IOlapProcess parent) {
		if (parent == null) {
			return;
		}
		this.parent = parent;
		parent.addChildProcess(this);
	}
	
	public IOlapProcess getParent() {
		return parent;
	}
	
	private void addChildProcess(IOlapProcess child) {
		if (child == null) {
			return;
		}
		children.add(child);
	}

	private void removeChildProcess(IOlapProcess child) {
		if (child == null) {
			return;
		}
		children.remove(child);
	}

	public static void killOutagedProcesses() {
		synchronized(processes) {
			long now = System.currentTimeMillis();
			// A copy is needed because kill() removes each process from the registry; this thread
			// already holds the map lock, and that lock is reentrant.
			List<IOlapProcess> copy = new ArrayList<IOlapProcess>(processes.values());
			for (IOlapProcess process: copy) {
				if (now >= process.getTimeoutTimestamp()) {
					Log.info("Killing outaged process " + process);
					process.kill();
				}
			}
		}
	}

	public void attachCurrentThread() {
		threads.attachCurrentThread();
	}
	
	public void putAttribute(String name, Object value) {
		attributes.put(name, value);
	}
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
