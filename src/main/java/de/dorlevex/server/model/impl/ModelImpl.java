/*
 * Holds one OLAP model: its ordered dimensions, cubes, formulas and databases, along with its
 * lifecycle state. Commit checks every cube and every locally owned dimension with prepareCommit.
 * Under the write lock it then commits the dimensions, rebuilds the root coordinate, empties the
 * parsed-expression cache and commits the cubes. Readers take a read lock that first locks the
 * imported models, and each acquisition records a stack trace for timeout dumps. A model can
 * borrow dimensions from models it imports, and closing it closes the models that import it. Sync,
 * store rebuild and store clear jobs are queued on TaskManager, which skips a task it already
 * holds.
 */
package de.dorlevex.server.model.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.expression.ExpressionParser;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.key.FamilyFunction;
import de.dorlevex.server.expression.other.CubeFunction;
import de.dorlevex.server.expression.other.CubeSignature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Formula;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Matcher;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.MutableModel;
import de.dorlevex.server.model.cube.all.AllCube;
import de.dorlevex.server.model.cube.cache.Cache;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.model.dimension.direct.line.LineDimension;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.model.tasks.ClearStoreTask;
import de.dorlevex.server.model.tasks.QueueTask;
import de.dorlevex.server.model.tasks.RebuildStoreTask;
import de.dorlevex.server.model.tasks.SynchronizeTask;
import de.dorlevex.server.model.tasks.TaskManager;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.LockPool;
import de.dorlevex.sql.database.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.FileUtils;

public class ModelImpl implements MutableModel {

	/**
	 * Lifecycle codes kept in state; the constructor starts in BUILD, close ignores CLOSING and
	 * CLOSED, and checkOnline rejects only ERROR and CLOSED.
	 */
	public static final int STATE_UNDEFINED = -1;
	public static final int STATE_CLOSED = 0;
	public static final int STATE_BUILD = 1;
	public static final int STATE_ONLINE = 2;
	public static final int STATE_SYNC = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_CLOSING = 5;

	/**
	 * Taken for writing by commit and close and for reading by queries; because it is reentrant, a
	 * thread already holding the write lock can take it again.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	private int state = STATE_CLOSED;
	private String stateMessage = null;
	/**
	 * Set by setState to the current time on entering ERROR and reset to zero for any other state,
	 * unless setErrorTimestamp overrides it.
	 */
	private long errorTimestamp = 0l;
	private Throwable stateException = null;

	private boolean useFastToDoLists;
	private boolean useFastCalculation;
	
	private String _name;

	/**
	 * Each add replaces this array with a longer copy, so earlier ordinals keep their positions
	 * and line up with the root coordinate keys.
	 */
	private Dimension[] dimensions = new Dimension[0];
	private Map<String, Dimension> dimensionsByName = new HashMap<String, Dimension>();
	/**
	 * Dimensions borrowed from imported models; commit, rollback, close and delete skip them, but
	 * the root coordinate and countKeys include them.
	 */
	private List<Dimension> importedDimensions = new ArrayList<Dimension>();

	private Dimension factDimension = null;
	private LineDimension lineDimension = null;

	private Map<String, Database> _databases = new HashMap<String, Database>();

	private AllCube allCube;
	private List<Cube> _cubes = new ArrayList<Cube>();
	/**
	 * Built once on the first getMatchers call and reused by later calls.
	 */
	private Map<Key, List<Matcher>> cubesByFact;

	private List<Formula> _formulas = new ArrayList<Formula>();
	private de.dorlevex.server.model.Coordinate _rootCoordinate = null;

	private CubeFunction _cubeFunction = new CubeFunction(this, new CubeSignature());

	private ExpressionParser _expressionParser = new ExpressionParser(this);
	/**
	 * LRU cache of up to 1024 parsed expressions keyed by secure flag plus text, wrapped
	 * synchronized for concurrent parsers; commit empties it.
	 */
	private Map<String, Expression> _expressions = Collections.synchronizedMap(new LRUMap(1024));

	private long buildTimeout = 0l;
	private boolean buildOfflineStores = false;

	private Runnable preprocessor;
	private long queryTimeout;
	private long idleTimeout;
	private long errorTimeout;
	private int maxResultSize;
	private int maxSelectorSize;

	/**
	 * One diagnostic stack trace is pushed per acquisition and popped on release, so the size
	 * equals the number of outstanding acquisitions; pop removes the newest entry, whichever
	 * thread released.
	 */
	private Stack<String> currentReadLocks = new Stack<String>();
	private Stack<String> currentWriteLocks = new Stack<String>();
	/**
	 * Set through setBuildThread; close kills buildProcess unless close itself runs in that
	 * process.
	 */
	private Thread buildThread = null;
	private IOlapProcess buildProcess = null;

	/**
	 * importedModels are the models this one borrows dimensions from; importingModels are the
	 * models that borrow from this one.
	 */
	private List<Model> importedModels;
	private List<Model> importingModels;
	
	private Expression basicFilterExpression;
	private boolean isMemoryModel;
	private Set<String> inactiveCubes;

	// -------------------------------------------------------------------------------------------

	public ModelImpl(
			final String name,
			final long buildTimeout, 
			final boolean buildOfflineStores, 
			final long queryTimeout,
			final long idleTimeout, 
			final long errorTimeout, 
			final int maxResultSize,
			final int maxSelectorSize,
			final Runnable preprocessor,
			final boolean useFastToDoLists,
			final boolean useFastCalculation) throws IOlapException {
		
		super();
		
		this._name = name;
		this.buildTimeout = buildTimeout;
		this.buildOfflineStores = buildOfflineStores;
		this.queryTimeout = queryTimeout;
		this.idleTimeout = idleTimeout;
		this.errorTimeout = errorTimeout;
		this.maxResultSize = maxResultSize;
		this.maxSelectorSize = maxSelectorSize;
		this.preprocessor = preprocessor;
		this.useFastToDoLists = useFastToDoLists;
		this.useFastCalculation = useFastCalculation;
		// The AllCube goes first into _cubes, so every commit, rollback, close and getCube lookup
		// covers it; getMatchers skips it.
		this.allCube = new AllCube(this);
		this._cubes.add(allCube);

		importedModels = new ArrayList<Model>();
		importingModels = new ArrayList<Model>();
		inactiveCubes = new HashSet<String>();

		setState(STATE_BUILD);
	}
	
	public long getBuildTimeout() {
		return buildTimeout;
	}

	/**
	 * Runs on garbage collection and closes the model in a fresh process; errors are only logged,
	 * and the process is always marked finished.
	 */
	@Override
	protected void finalize() throws Throwable {
		IOlapProcess process = null;
		try {
			super.finalize();
			process = new IOlapProcess("Finalize model " + getName());
			close(process);
		} catch (Throwable e) {
			Log.error(e);
		} finally {
			if (process != null) {
				process.setFinished();
			}
		}
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public String getName() {
		return _name;
	}

	public Cube getAllCube() {
		return allCube;
	}

	public void addDatabase(Database database) {
		// A database with a name already present replaces the earlier entry.
		_databases.put(database.getName(), database);
	}

	public Database getDatabase(String name) {
		return _databases.get(name);
	}

	/**
	 * A null dimension is ignored; a duplicate name or a second fact dimension throws before the
	 * array or map is touched.
	 */
	public void addDimension(final Dimension dimension) throws IOlapException {
		if (dimension == null) {
			return;
		}
		if (getDimension(dimension.getName()) != null) {
			throw new IOlapException("Dimension " + dimension.getName() + " already exists");
		}
		// A second fact dimension is rejected before anything is registered.
		if (dimension.isFactDimension() && factDimension != null) {
			throw new IOlapException("Fact-dimension already defined");
		}
		// Copy-append: with three dimensions the new array has length four and the new dimension
		// gets ordinal 3.
		Dimension[] newArray = new Dimension[dimensions.length + 1];
		System.arraycopy(dimensions, 0, newArray, 0, dimensions.length);
		newArray[dimensions.length] = dimension;
		dimensions = newArray;
		dimensionsByName.put(dimension.getName(), dimension);
		if (dimension.isFactDimension()) {
			factDimension = dimension;
		}
	}

	public void addLineDimension() throws IOlapException {
		// The line dimension is built against this model and registered through the same checks as
		// any other dimension.
		lineDimension = new LineDimension(this);
		addDimension(lineDimension);
	}

	public void addCube(Cube cube) throws IOlapException {
		_cubes.add(cube);
	}

	public void addFormula(Formula formula) throws IOlapException {
		_formulas.add(formula);
	}

	public int countDimensions() {
		return dimensions.length;
	}

	public Dimension getFactDimension() {
		return factDimension;
	}

	public LineDimension getLineDimension() {
		return lineDimension;
	}

	public Dimension getDimension(String name) {
		// The assert only fires with assertions enabled; otherwise a null name just finds nothing
		// in the HashMap.
		assert (name != null);
		return dimensionsByName.get(name);
	}

	/**
	 * An ordinal outside 0..countDimensions()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public Dimension getDimension(int ordinal) {
		return dimensions[ordinal];
	}

	/**
	 * A fixed-size view of the current array; a later addDimension swaps in a new array, so a list
	 * returned earlier does not show the added dimension.
	 */
	public List<Dimension> getDimensions() {
		return Arrays.asList(dimensions);
	}

	/**
	 * Returns the live list, so callers see cubes added later.
	 */
	public List<Cube> getCubes() {
		return _cubes;
	}

	/**
	 * Linear scan returning the first cube whose name matches; a null name gives null without
	 * scanning.
	 */
	public Cube getCube(String name) throws IOlapException {
		if (name == null) {
			return null;
		}
		for (Cube cube : _cubes) {
			if (name.equals(cube.getName())) {
				return cube;
			}
		}
		return null;
	}

	public List<Formula> getFormulas() {
		return _formulas;
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public void synchronize(boolean rebuild) {
		// addTask does not queue it when TaskManager already reports an equal task.
		addTask(new SynchronizeTask(this, rebuild));
	}
	
	/**
	 * Returns false when nothing needs committing, and true after a full commit under the write
	 * lock.
	 */
	@Override
	public boolean commit(final IOlapProcess process) throws IOlapException {

		boolean needsCommit = false;
		try {
			Log.push(Log.debug("Preparing commit"));
			// prepareCommit is called on every cube and every owned dimension even after one has
			// returned true, so each can stage its changes.
			for (Dimension dimension : dimensions) {
				if (isImported(dimension)) {
					continue;
				}
				if (dimension.prepareCommit(process)) {
					needsCommit = true;
				}
			}
			for (Cube cube : getCubes()) {
				if (cube.prepareCommit(process)) {
					needsCommit = true;
				}
			}

		} finally {
			Log.pop();
		}

		// Nothing changed: return without taking the write lock, so readers are never blocked.
		if (!needsCommit) {
			return false;
		}

		try {
			// start is taken before getWriteLock, so the logged lock-time includes waiting for the
			// lock as well as holding it.
			long start = System.currentTimeMillis();
			
			Log.push(Log.debug("Committing model " + this));
			getWriteLock(process);
			try {

				for (Dimension dimension : dimensions) {
					if (isImported(dimension)) {
						continue;
					}
					dimension.commit(process);
				}
				// Rebuilt after the dimensions commit, because root keys are read from them, and
				// before the cubes commit.
				getRootCoordinate(true);

				// Cached expressions are dropped so that later parses run against the committed
				// dimensions.
				_expressions.clear();

				for (Cube cube : getCubes()) {
					cube.commit(process);
				}

				long duration = System.currentTimeMillis() - start;
				Log.debug("Model " + this + " commited (Lock-time: " + duration / 1000.0 + "s)");

			} finally {
				releaseWriteLock();
			}

		} finally {
			Log.pop();
		}
		return true;
	}

	/**
	 * Rolls back the owned dimensions first, then every cube including the AllCube; no model lock
	 * is taken.
	 */
	@Override
	public void rollback(IOlapProcess process) throws IOlapException {
		rollbackDimensions(process);
		for (Cube cube : _cubes) {
			cube.rollback(process);
		}
	}

	@Override
	public void rollbackDimensions(IOlapProcess process) throws IOlapException {
		for (Dimension dimension : dimensions) {
			if (isImported(dimension)) {
				continue;
			}
			dimension.rollback(process);
		}

	}

	/**
	 * Requires a fact dimension and that every PersistentDimension reports itself loaded; other
	 * dimension kinds are not checked.
	 */
	@Override
	public void validate() throws IOlapException {

		if (factDimension == null) {
			throw new IOlapException("model has no fact-dimension");
		}

		for (Dimension dimension : dimensions) {
			if (dimension instanceof PersistentDimension) {
				PersistentDimension d = (PersistentDimension) dimension;
				if (!d.isLoaded()) {
					throw new IOlapException("The dimension " + d + " was not loaded correctly");
				}
			}
		}
	}

	public Expression parseSecureExpression(IOlapProcess process, String value, ExpressionType expectedType, String error)
			throws IOlapException {
		return parseExpression(process, true, value, expectedType, error);
	}

	public Expression parseExpression(IOlapProcess process, String value, ExpressionType expectedType, String error)
			throws IOlapException {
		return parseExpression(process, false, value, expectedType, error);
	}

	private Expression parseExpression(IOlapProcess process, boolean secure, String value, ExpressionType expectedType, String error)
			throws IOlapException {

		// Null or blank text yields null and is never cached.
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// The prefix keeps secure and unsecure parses apart, e.g. "a+b" is cached as "SECURE:a+b"
		// and "UNSECURE:a+b".
		String key = (secure ? "SECURE:" : "UNSECURE:") + value;
		Expression expression = _expressions.get(key);
		if (expression == null) {
			expression = _expressionParser.parse(process, secure, value, new Filter(this));
			// A null parse result is not cached, so the same text is parsed again on the next
			// call.
			if (expression == null) {
				return null;
			}
			Expression optimized = expression.optimize(process);
			if (!optimized.equals(expression)) {
				if (Log.isTrace()) {
					Log.trace("Optimized expression " + expression + " --> " + optimized);
				}
				// The optimized form is what gets cached, so cache hits skip optimization.
				expression = optimized;
			} 
			_expressions.put(key, expression);
		}
		// Checked on every call, cache hits included, so one cached expression can pass for one
		// caller and fail for another; the failure is an IOlapError carrying the caller's message
		// and the text in parentheses.
		if ((expectedType != null) && (!expression.hasType(expectedType))) {
			throw new IOlapError(error + " (" + value + ")");
		}
		return expression;
	}

	public Coordinate getRootCoordinate() throws IOlapException {
		return getRootCoordinate(false);
	}

	/**
	 * Builds one root key per dimension in ordinal order, e.g. three dimensions give a three-key
	 * coordinate; a missing root key throws and leaves the previously cached coordinate in place.
	 */
	public Coordinate getRootCoordinate(boolean rebuild) throws IOlapException {
		if (_rootCoordinate == null || rebuild) {

			Key[] rootKeys = new Key[dimensions.length];
			for (int i = 0; i < rootKeys.length; i++) {
				Dimension dimension = getDimension(i);
				rootKeys[i] = dimension.getRootKey();
				if (rootKeys[i] == null) {
					throw new IOlapException("Unable to load root-key for dimension " + dimension);
				}
			}
			_rootCoordinate = new Coordinate(this, rootKeys);
		}
		return _rootCoordinate;
	}

	// LOCKS -------------------------------------------------------------------------------------

	@Override
	public void getReadLock(final IOlapProcess process) throws IOlapException {
		// The wait is whatever remains until the process deadline; once the deadline has passed
		// the value is zero or negative and tryLock does not wait.
		long timeout = process.getTimeoutTimestamp() - System.currentTimeMillis();
		LockPool pool = new LockPool(process, false);
		try {
			// Imported models are locked through the pool before this model's own lock, and the
			// pool releases them again if anything below fails.
			for (Model model : importedModels) {
				pool.lock(model);
			}
			if (!lock.readLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
				printLocks();
				throw new IOlapException("Query timeout (unable to aquire read-lock for model)");
			}
			// remember the acquiring stack trace for lock diagnostics
			try {
				// Throwing and catching at once is how the current stack trace is captured for
				// printLocks.
				throw new IOlapError("ReadLock");
			} catch (IOlapError e) {
				StringBuffer b = new StringBuffer();
				for (StackTraceElement elem : e.getStackTrace()) {
					b.append(elem.toString());
					b.append("\n");
				}
				currentReadLocks.add(b.toString());
			}

		} catch (InterruptedException e) {
			pool.release();
			throw new IOlapError("Query interrupted");

		} catch (Throwable e) {
			pool.release();
			throw IOlapException.convert(e);
		}
	}

	@Override
	public void getWriteLock(IOlapProcess process) throws IOlapException {
		// Unlike getReadLock, this takes no locks on imported models; the recorded trace also
		// names the model and thread.
		long timeout = process.getTimeoutTimestamp() - System.currentTimeMillis();

		try {
			if (!lock.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS)) {
				printLocks();
				throw new IOlapException("Query timeout (unable to aquire write-lock for model)");
			}
			// remember the acquiring stack trace for lock diagnostics
			try {
				throw new IOlapError("WriteLock");
			} catch (IOlapError e) {
				StringBuffer b = new StringBuffer();
				b.append(getName() + ":\n");
				b.append(Thread.currentThread().getName() + "\n");
				for (StackTraceElement elem : e.getStackTrace()) {
					b.append(elem.toString());
					b.append("\n");
				}
				currentWriteLocks.add(b.toString());
			}

		} catch (InterruptedException e) {
			throw new IOlapError("Query interrupted");
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	public int countReadLocks() {
		return currentReadLocks.size();
	}

	public int countWriteLocks() {
		return currentWriteLocks.size();
	}

	/**
	 * Dumps the recorded acquisition traces to standard output when a lock wait times out.
	 */
	private void printLocks() {

		System.out.println("--------------------");
		System.out.println("LOCKS OF MODEL " + getName());
		System.out.println("--------------------");
		for (String lock : currentReadLocks) {
			System.out.println("CURRENT READ-LOCK:");
			System.out.println(lock);
		}
		for (String lock : currentWriteLocks) {
			System.out.println("CURRENT WRITE-LOCK:");
			System.out.println(lock);
		}
		System.out.println("--------------------");
	}

	@Override
	public void releaseReadLock() {
		try {
			// The pop is guarded so that an empty trace stack cannot stop the unlock below.
			currentReadLocks.pop();
		} catch (Throwable e) {
		}
		// ReentrantReadWriteLock throws IllegalMonitorStateException here if the calling thread
		// holds no read lock; after this model, each imported model locked by getReadLock is
		// released.
		lock.readLock().unlock();
		for (Model model : importedModels) {
			model.releaseReadLock();
		}
	}

	@Override
	public void releaseWriteLock() {
		try {
			currentWriteLocks.pop();
		} catch (Throwable e) {
		}
		// Throws IllegalMonitorStateException if the calling thread does not hold the write lock.
		lock.writeLock().unlock();
	}

	// ------------------------------------------------------------------------------------------

	public void close(final IOlapProcess process) throws IOlapException {

		// Makes repeated and re-entrant calls, such as from finalize or an importing model, return
		// at once.
		if (state == STATE_CLOSING || state == STATE_CLOSED) {
			return;
		}
		if (buildProcess != null && !buildProcess.equals(process)) {
			Log.info("Killing running build of model " + getName() + " (model closed)");
			buildProcess.kill();
		}

		long start = System.currentTimeMillis();
		getWriteLock(process);
		try {

			// CLOSING is set before the cascade so that a close reaching this model again returns
			// early.
			setState(STATE_CLOSING);

			// Iterates a copy because an importing model's close may call removeImportingModel on
			// this model, as the loop below does on imported ones.
			List<Model> importingModels = new ArrayList<Model>(this.importingModels);
			for (Model model : importingModels) {
				model.close(process);
			}

			Log.debug("Closing model '" + this + "'");
			
			TaskManager.removeTasks(this);

			for (Model model : importedModels) {
				model.removeImportingModel(this);
			}

			// Each database is closed with this model's name, and borrowed dimensions are left to
			// their owning model.
			for (Database database : _databases.values()) {
				database.close(getName());
			}
			for (Dimension dimension : dimensions) {
				if (isImported(dimension)) {
					continue;
				}
				dimension.close();
			}
			for (Cube cube : _cubes) {
				cube.close(process);
			}
			// CLOSED is reached only if every step succeeded; on failure the state stays CLOSING,
			// the error event is logged and the exception is rethrown, with the write lock
			// released in either case.
			setState(STATE_CLOSED);

			EventLog.log(EventLog.EVENT_MODEL_CLOSE, null, getName(), null, null, System.currentTimeMillis() - start);

		} catch (Throwable e) {
			EventLog.log(EventLog.EVENT_MODEL_CLOSE, null, getName(), null, null, System.currentTimeMillis() - start, e);
			throw IOlapException.convert(e);

		} finally {
			releaseWriteLock();
		}
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public void clearCaches(final IOlapProcess process) throws IOlapException {
		// Only cubes that are Cache instances are cleared.
		for (Cube cube : _cubes) {
			if (cube instanceof Cache) {
				cube.clear(process);
			}
		}
	}

	@Override
	public void clearCache(final IOlapProcess process, String cacheName) throws IOlapException {
		if (cacheName == null) {
			return;
		}
		for (Cube cube : _cubes) {
			// The first cache with that name is cleared; an unknown name is silently ignored.
			if (cube instanceof Cache && cacheName.equals(cube.getName())) {
				cube.clear(process);
				return;
			}
		}
	}

	// ----------

	public void rebuildStores() {
		// Only OfflineCube stores are collected, and no task is queued when there are none.
		List<Cube> cubes = new ArrayList<Cube>();
		for (Cube cube : _cubes) {
			if (cube instanceof OfflineCube) {
				cubes.add(cube);
			}
		}
		if (!cubes.isEmpty()) {
			addTask(new RebuildStoreTask(this, cubes));
		}
	}

	public void rebuildStore(List<String> storeNames) throws IOlapException {
		List<Cube> cubes = new ArrayList<Cube>();
		// Every name is checked before a task is queued, so one unknown or non-offline name
		// rejects the whole request; an empty list queues nothing.
		for (String storeName : storeNames) {
			Cube cube = getCube(storeName);
			if (cube == null || !(cube instanceof OfflineCube)) {
				throw new IOlapException("Unknown store '" + storeName + "'");
			}
			cubes.add(cube);
		}
		if (!cubes.isEmpty()) {
			addTask(new RebuildStoreTask(this, cubes));
		}
	}

	// ----------

	public void clearStores() {
		List<Cube> cubes = new ArrayList<Cube>();
		for (Cube cube : _cubes) {
			if (cube instanceof OfflineCube) {
				cubes.add(cube);
			}
		}
		if (!cubes.isEmpty()) {
			addTask(new ClearStoreTask(this, cubes));
		}
	}

	public void clearStore(String storeName) throws IOlapException {
		if (storeName == null) {
			return;
		}
		// The name is handed to the task without checking that such a store exists.
		addTask(new ClearStoreTask(this, storeName));
	}

	// -------------------------------------------------------------------------------------------

	public void delete(final IOlapProcess process) throws IOlapException {

		// Closes first, then deletes owned dimensions, every cube and the model's data folder,
		// logging a delete event on success or failure.
		close(process);

		long start = System.currentTimeMillis();
		try {
			Log.debug("Deleting model " + _name);

			for (Dimension dimension : dimensions) {
				if (isImported(dimension)) {
					continue;
				}
				dimension.delete();
			}
			for (Cube cube : _cubes) {
				cube.delete(process);
			}
			FileUtils.deleteDirectory(ModelHelper.getDataFolder(this));
			EventLog.log(EventLog.EVENT_MODEL_DELETE, null, getName(), null, null, System.currentTimeMillis() - start);

		} catch (Throwable e) {
			EventLog.log(EventLog.EVENT_MODEL_DELETE, null, getName(), null, null, System.currentTimeMillis() - start, e);
			throw IOlapException.convert(e);
		}
	}

	// -------------------------------------------------------------------------------------------

	public CubeFunction getCubeFunction() {
		return _cubeFunction;
	}

	@Override
	public Dimension findDimensionByLevelName(final String levelName) throws IOlapException {
		// Returns the first dimension in ordinal order that knows the level, or null.
		for (Dimension dimension : dimensions) {
			Level l = dimension.getLevel(levelName);
			if (l != null) {
				return dimension;
			}
		}
		return null;
	}

	@Override
	public long countKeys() throws IOlapException {
		long r = 0l;
		for (Dimension dimension : dimensions) {
			// Sums over all dimensions, borrowed ones included.
			r += dimension.countRegisterdKeys();
		}
		return r;
	}

	@Override
	public Collection<Signature> listFunctionSignatures() {
		return _expressionParser.listSignatures();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void setState(int state) {
		setState(state, null, null);
	}

	@Override
	public void setState(int state, String message, Throwable e) {
		Log.trace("Setting state of model " + this + " = " + state);
		this.state = state;
		this.stateMessage = message;
		this.stateException = e;
		if (state == STATE_ERROR) {
			errorTimestamp = System.currentTimeMillis();
		} else {
			errorTimestamp = 0l;
		}
	}

	@Override
	public int getState() {
		return state;
	}

	/**
	 * BUILD, SYNC and CLOSING pass; ERROR rethrows using the stored exception and message, and
	 * CLOSED throws a plain exception.
	 */
	public void checkOnline() throws IOlapException {
		if (state == STATE_ERROR) {
			throw IOlapException.convert(
					stateException,
					"Model '" + getName() + "' is corrupted (last error was: " + stateMessage +")");
		}
		if (state == STATE_CLOSED) {
			throw new IOlapException("Model '" + getName() + "' is closed");
		}
	}

	@Override
	public String getStateMessage() {
		return stateMessage;
	}

	@Override
	public Throwable getStateException() {
		return stateException;
	}

	@Override
	public long getErrorTimestamp() {
		return errorTimestamp;
	}

	@Override
	public void setErrorTimestamp(long timestamp) {
		this.errorTimestamp = timestamp;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Read-locks cubes in list order; on failure it releases only the cubes already locked, turns
	 * an interruption into a timeout InterruptedException and wraps anything else in a
	 * RuntimeException.
	 */
	public void lockCubes(IOlapProcess process) throws InterruptedException {
		List<Cube> lockedCubes = new ArrayList<Cube>();
		try {
			for (Cube cube : _cubes) {
				cube.getReadLock(process);
				lockedCubes.add(cube);
			}
		} catch (Throwable e) {
			for (Cube cube : lockedCubes) {
				cube.releaseReadLock();
			}
			if (e instanceof InterruptedException) {
				throw new InterruptedException("Query timeout (cubes locked)");
			} else {
				throw new RuntimeException("Unable to lock cubes", e);
			}
		}
	}

	/**
	 * Releases every cube, so it pairs only with a lockCubes call that succeeded.
	 */
	public void releaseCubes() {
		for (Cube cube : _cubes) {
			cube.releaseReadLock();
		}
	}

	public boolean isBuildOfflineStores() {
		return buildOfflineStores;
	}

	/**
	 * Transitive closure: if B has an attribute typed A and C one typed B,
	 * findDependentDimensions(A) returns [B, C]; A is seeded into the list so a cycle cannot add
	 * it, then removed.
	 */
	public List<Dimension> findDependentDimensions(Dimension refDimension) throws IOlapException {
		List<Dimension> dimensions = new ArrayList<Dimension>();
		dimensions.add(refDimension);
		findDependendDimensions(refDimension, dimensions);
		dimensions.remove(refDimension);
		return dimensions;
	}

	private void findDependendDimensions(Dimension refDimension, List<Dimension> dimensions) throws IOlapException {
		List<Dimension> found = new ArrayList<Dimension>();
		for (Dimension dimension : this.dimensions) {
			for (Attribute attr : dimension.getAttributes()) {
				// Dependency is decided by the attribute type's name matching the referenced
				// dimension's name; the contains check keeps each dimension listed once.
				if (refDimension.getName().equals(attr.getType().getName()) && !dimensions.contains(dimension)) {
					dimensions.add(dimension);
					found.add(dimension);
				}
			}
		}
		for (Dimension dimension : found) {
			findDependendDimensions(dimension, dimensions);
		}
	}

	public int getMaxResultSize() {
		return maxResultSize;
	}

	public int getMaxSelectorSize() {
		return maxSelectorSize;
	}

	public long getQueryTimeout() {
		return queryTimeout;
	}

	public long getIdleTimeout() {
		return idleTimeout;
	}

	public long getErrorTimeout() {
		return errorTimeout;
	}

	public Runnable getPreprocessor() {
		return preprocessor;
	}

	/**
	 * Compares by identity and returns -1 for a dimension not in this model.
	 */
	public int getOrdinal(Dimension dimension) {
		for (int i = 0; i < dimensions.length; i++) {
			if (dimension == dimensions[i]) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void importModel(Model model) throws IOlapException {
		importedModels.add(model);
		model.addImportingModel(this);

		for (Dimension d : model.getDimensions()) {
			if (d.isFactDimension()) {
				continue;
			}
			if (d instanceof LineDimension) {
				continue;
			}
			addDimension(d);
			importedDimensions.add(d);
		}
	}

	@Override
	public boolean isImported(Dimension dimension) {
		return importedDimensions.contains(dimension);
	}

	@Override
	public void addImportingModel(Model model) {
		importingModels.add(model);
	}

	@Override
	public void removeImportingModel(Model model) {
		importingModels.remove(model);
	}

	public boolean isBuildingThread() {
		if (buildThread == Thread.currentThread()) {
			return true;
		}
		return false;
	}

	/**
	 * A null thread clears the build; a new thread is accepted only when none is set, so even
	 * setting the same thread twice throws.
	 */
	public void setBuildThread(Thread thread, IOlapProcess process) throws IOlapError {
		if (thread == null || buildThread == null) {
			buildThread = thread;
			buildProcess = process;
		} else {
			throw new IOlapError("Concurrent rebuild of models or cubes");
		}
	}

	@Override
	public List<Matcher> getMatchers(Key fact) throws IOlapException {
		if (cubesByFact == null) {
			List<Key> allFacts = new ArrayList<Key>();
			// Every key in the fact dimension's family below its root is collected for cubes that
			// declare no facts.
			Iterator<Key> j = new FamilyFunction.FamilyIterator(getFactDimension().getRootKey());
			while (j.hasNext()) {
				allFacts.add(j.next());
			}

			cubesByFact = new HashMap<Key, List<Matcher>>();
			List<Matcher> allCubes = new ArrayList<Matcher>();
			allCubes.addAll(getCubes());
			allCubes.addAll(getFormulas());

			for (Matcher cube : allCubes) {
				// The AllCube and matchers that cannot load are left out; canLoad is evaluated
				// only while the map is built.
				if (cube instanceof AllCube || !cube.canLoad()) {
					continue;
				}

				List<Key> facts = cube.getFacts();
				// A null fact list means the matcher serves every fact.
				if (facts == null) {
					facts = allFacts;
				}
				for (Key f : facts) {
					List<Matcher> cubeList = cubesByFact.get(f);
					if (cubeList == null) {
						cubeList = new ArrayList<Matcher>();
						cubesByFact.put(f, cubeList);
					}
					cubeList.add(cube);
				}
			}
		}

		// A fact with no matchers gets a new empty list; otherwise the cached list itself is
		// returned.
		List<Matcher> factMaps = cubesByFact.get(fact);
		if (factMaps == null) {
			return new ArrayList<Matcher>();
		} else {
			return factMaps;
		}
	}

	@Override
	public void setBasicFilterExpression(Expression expr) {
		this.basicFilterExpression = expr;
	}

	@Override
	public Expression getBasicFilterExpression() {
		return basicFilterExpression;
	}

	@Override
	public String getCaption() throws IOlapException {
		return getName();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getUniqueName() {
		return getName();
	}

	@Override
	public boolean isVisible() {
		return true;
	}
	
	public void setIsMemoryModel(boolean b) {
		isMemoryModel = b;
	}
	
	public boolean isMemoryModel() {
		return isMemoryModel;
	}

	public void addInactiveCube(String cubeName) {
		// Null names are ignored; hasInactiveCube(null) therefore returns false.
		if (cubeName != null) {
			inactiveCubes.add(cubeName);
		}
	}
	
	public boolean hasInactiveCube(String cubeName) {
		return inactiveCubes.contains(cubeName);
	}

	public boolean isUseFastToDoList() {
		return useFastToDoLists;
	}
	
	public boolean isUseFastCalculation() {
		return useFastCalculation;
	}
	
	public void addTask(final QueueTask task) {
		// Checks containsTask first so that an equal task already queued is not added again.
		if (!TaskManager.containsTask(task)) {
			TaskManager.addTask(task);
		}
	}
}
