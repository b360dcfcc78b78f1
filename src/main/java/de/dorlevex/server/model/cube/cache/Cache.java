/*
 * Base for write cubes that act as caches. synchronize is the periodic entry point: it clears the
 * whole cache when the subclass reports it outaged, and otherwise runs the subclass's
 * synchronizeCache under the write lock when the cron pattern fired since the previous call. clear
 * wraps clearImpl with optional locking and event logging. load replays filters that were stored
 * on the matrix as the "loadFilters" user object.
 */
package de.dorlevex.server.model.cube.cache;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.WriteCube;
import de.dorlevex.server.model.cube.CubeImpl;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.cron.CronChecker;

import java.util.Collection;
import java.util.List;

/**
 * Abstraction for all types of caches<br/>
 * All shared functionality is implemented in this class.
 */
public abstract class Cache extends CubeImpl implements WriteCube {

	/**
	 * Null disables cron-driven synchronization; synchronize then only clears outaged caches.
	 */
	private String _cronPattern;

	private long _lastSynchronize = System.currentTimeMillis();

	public Cache(String name, Model model, Expression matchExpression,
			String cronPattern) throws IOlapException {
		super(name, model, matchExpression, true);
		_cronPattern = cronPattern;
	}

	/**
	 * Synhronize / Refresh a Cache depending on CRON-Pattern
	 * 
	 * @return true if an outaged cache has been cleared
	 */
	@Override
	public boolean synchronize(IOlapProcess process) throws IOlapException {
		// An outaged cache is cleared and the cron check is skipped for this call, so
		// _lastSynchronize does not advance.
		if (isOutaged()) {
			Log.push(Log.debug("Clearing outaged cache " + this));
			try {
				clear(process);
			} finally {
				Log.pop();
			}
			return true;
		}
		CronChecker cronChecker = null;
		// In offline mode the pattern is not evaluated, so the window keeps its old start until
		// the engine is online again.
		if (_cronPattern != null && !Engine.getConfig().isOffline()) {
			long newSynchronize = System.currentTimeMillis();
			cronChecker = new CronChecker(_lastSynchronize, newSynchronize,
					_cronPattern);
			// Advanced before the trigger check, so the next call's window starts here and each
			// cron instant is checked in only one window.
			_lastSynchronize = newSynchronize;
			if (cronChecker.checkTrigger()) {
				long start = System.currentTimeMillis();
				getWriteLock(process);
				try {
					Log.push(Log.debug("Synchronzing cache " + this));
					try {
						synchronizeCache();
					} finally {
						Log.pop();
					}
					EventLog.log(EventLog.EVENT_CACHE_SYNC, null, getModel().getName(), null, getName(), System.currentTimeMillis() - start);
				} catch (Throwable e) {
					EventLog.log(EventLog.EVENT_CACHE_SYNC, null, getModel().getName(), null, getName(), System.currentTimeMillis() - start, e);
					throw IOlapException.convert(e);
				} finally {
					releaseWriteLock();
				}
			}
		}
		return false;
	}

	public abstract void synchronizeCache() throws IOlapException;
		
	public abstract boolean isOutaged() throws IOlapException;

	public abstract long countEntries();

	public long getLastSynchronize() {
		return _lastSynchronize;
	}

	@Override
	public List<Key> getFacts() {
		return null;
	}

	@Override
	public void clear(IOlapProcess process) throws IOlapException {
		long start = System.currentTimeMillis();
		// A null process skips locking; FileCache calls clear(null) from its constructor and
		// commit, so those clears take no write lock.
		if (process != null) {
			getWriteLock(process);
		}
		try {
			clearImpl(process);
			EventLog.log(EventLog.EVENT_CACHE_CLEAR, null, getModel().getName(), null, getName(), System.currentTimeMillis() - start);
		} catch (Throwable e) {
			EventLog.log(EventLog.EVENT_CACHE_CLEAR, null, getModel().getName(), null, getName(), System.currentTimeMillis() - start, e);
			throw IOlapException.convert(e);
		} finally {
			if (process != null) {
				releaseWriteLock();
			}
		}
	}

	protected abstract void clearImpl(IOlapProcess process) throws IOlapException;

	@Override
	@SuppressWarnings("unchecked")
	public int load(IOlapProcess process, Matrix matrix,
			QueryParameter[] parameters) throws IOlapException {
		Collection<Filter> loadFilters = (Collection<Filter>) matrix
				.getCubeUserObject(this, "loadFilters");
		// Removed before the null check, so the stored filters are consumed by the first load on
		// this matrix.
		matrix.removeCubeUserObject(this);
		if (loadFilters == null) {
			return 0;
		}
		int count = 0;
		// Example: two stored filters that load 3 and 4 cells give 7.
		for (Filter loadFilter : loadFilters) {
			count += load(process, matrix, loadFilter);
		}
		return count;
	}

	protected abstract int load(IOlapProcess process, Matrix matrix, Filter loadFilter)
			throws IOlapException;

}
