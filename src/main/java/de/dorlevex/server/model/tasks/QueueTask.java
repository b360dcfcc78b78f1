/*
 * Abstract unit of work for the task queue. Each instance gets a sequential id and a creation
 * time. run wraps perform in a fresh process named after the task, with logging attached to the
 * thread. IOlapExceptions are kept for getException rather than thrown; anything else escapes run
 * as a RuntimeException. Subclasses supply the name, the work and the ownership test, and may
 * override the priority, duplicate detection and the perform and wait checks.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.process.IOlapProcess;

public abstract class QueueTask implements Runnable {
	private static long nextId = 0;

	private long id;

	private long _creationDate = System.currentTimeMillis();

	private IOlapProcess _process = null;

	private IOlapException _exception;

	public QueueTask() {
		// The class-level lock keeps ids unique when tasks are built on several threads at once.
		synchronized (QueueTask.class) {
			id = nextId++;
		}
	}

	public long getId() {
		return id;
	}

	public long getTimestamp() {
		return _creationDate;
	}

	public int getPriority() {
		return 0;
	}
	
	public IOlapProcess getProcess() {
		return _process;
	}
	
	public long getCreationDate() {
		return _creationDate;
	}
	
	public boolean isSame(QueueTask task) {
		return false;
	}

	public final void run() {
		try {
			try {
				_process = new IOlapProcess(getName());
				LogManager.attachToThread(getName(), Log.SERVERITY_DEBUG, _process.getSession().getId());
				try {
					perform(_process);
				} catch (IOlapException e) {				
					_exception = e;
				} finally {
					LogManager.detachFromThread();
				}
			} finally {
				Log.pop();
				
				_process.setFinished();
				_process = null;
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	public IOlapException getException() {
		return _exception;
	}

	public boolean shouldPerform() {
		return true;
	}

	@Override
	public String toString() {
		try {
			return "Task " + id + " (" + getName() + ")";
		} catch (IOlapException e) {
			return "Task " + id;
		}
	}

	public abstract String getName() throws IOlapException;
	
	public abstract void perform(IOlapProcess process) throws IOlapException;

	public abstract boolean belongsTo(Object object) throws IOlapException;
	
	public boolean shouldWait() {
		return false;
	}
}
