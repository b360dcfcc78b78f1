/*
 * Abstract base for cubes that supplies a name, an optional read-write lock and no-op defaults for
 * the lifecycle hooks, leaving type, priority, dimensions and load to subclasses. When built
 * lockable, getReadLock and getWriteLock wait on a ReentrantReadWriteLock only until the process's
 * timeout timestamp, and the release methods unlock it. Otherwise all four lock methods are
 * no-ops.
 */
package de.dorlevex.server.model.cube;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.impl.BasicMatcher;
import de.dorlevex.server.process.IOlapProcess;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class CubeImpl extends BasicMatcher implements Cube {

	/**
	 * Priority codes run from 1 to 5; MAX_PRIORITY aliases the highest, PRIORITY_SAVEDATA.
	 */
	public final static int PRIORITY_STORE = 1;

	public final static int PRIORITY_CACHE = 2;

	public final static int PRIORITY_FORMULA = 3;

	public final static int PRIORITY_DATASOURCE = 4;

	public final static int PRIORITY_SAVEDATA = 5;

	public final static int MAX_PRIORITY = PRIORITY_SAVEDATA;

	/**
	 * Stays null unless the constructor gets lockable=true, and while null every lock method does
	 * nothing.
	 */
	private ReadWriteLock lock = null;

	private String name;

	public CubeImpl(String name, Model model, Expression matchExpression,
			boolean lockable) throws IOlapException {
		super(model, matchExpression);
		this.name = name;
		if (lockable) {
			this.lock = new ReentrantReadWriteLock();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	abstract public String getType();

	@Override
	abstract public Integer getPriority();

	@Override
	public boolean synchronize(IOlapProcess process) throws IOlapException {
		return false;
	}

	@Override
	public void close(IOlapProcess process) throws IOlapException {
	}

	@Override
	public void clear(IOlapProcess process) throws IOlapException {
	}

	public void getReadLock(IOlapProcess process) throws IOlapError {
		if (lock != null) {
			// Waits at most the time left until the process deadline: a deadline 2000 ms away
			// gives a 2000 ms wait, while a passed deadline gives a negative value, so tryLock
			// does not wait at all.
			long timeout = process.getTimeoutTimestamp()
					- System.currentTimeMillis();
			try {
				if (!lock.readLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
					throw new IOlapError("Query timeout");
				}
			} catch (InterruptedException e) {
				// Interruption is turned into an IOlapError, and by then tryLock has already
				// cleared the thread's interrupt status.
				throw new IOlapError("Query interrupted");
			}
		}
	}

	public void getWriteLock(IOlapProcess process) throws IOlapError {
		if (lock != null) {
			long timeout = process.getTimeoutTimestamp()
					- System.currentTimeMillis();
			try {
				if (!lock.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
					throw new IOlapError("Query timeout");
				}
			} catch (InterruptedException e) {
				throw new IOlapError("Query interrupted");
			}
		}
	}

	@Override
	public int countReadLocks() {
		return 0;
	}

	@Override
	public int countWriteLocks() {
		return 0;
	}

	@Override
	public void releaseReadLock() {
		// Call only after a successful getReadLock, because ReentrantReadWriteLock throws
		// IllegalMonitorStateException when a thread unlocks a read lock it does not hold.
		if (lock != null) {
			lock.readLock().unlock();
		}
	}

	@Override
	public void releaseWriteLock() {
		if (lock != null) {
			lock.writeLock().unlock();
		}
	}

	@Override
	public String toString() {
		// Gives the type, then an underscore and the name if one is set; for AllCube this is
		// ALL_ALL.
		String result = getType();
		if (name != null) {
			result = result + "_" + name;
		}
		return result;
	}

	@Override
	public void delete(IOlapProcess process) throws IOlapException {
	}

	@Override
	abstract public List<Dimension> getDimensions() throws IOlapException;

	@Override
	public String getUniqueName() {
		return getName();
	}

	@Override
	public String getCaption() {
		return getName();
	}

	@Override
	public boolean prepareCommit(IOlapProcess process) throws IOlapException {
		return false;
	}

	@Override
	public void commit(IOlapProcess process) throws IOlapException {
	}

	@Override
	public void rollback(IOlapProcess process) {
	}

	@Override
	abstract public int load(IOlapProcess process, Matrix matrix,
			QueryParameter[] parameters) throws IOlapException;

	@Override
	public boolean hasDataForKey(Key key) throws IOlapException {
		return true;
	}

	public boolean hasFailoverCube() {
		return false;
	}

}
