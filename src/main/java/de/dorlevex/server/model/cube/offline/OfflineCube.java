/*
 * Copies an aggregated view of a source cube into a B-tree, kept either in an instance file run by
 * a master-file manager or in memory, and answers matching queries from it. When an instance file
 * exists, the constructor opens it. synchronize decides whether to call rebuild, based on
 * availability, a cron schedule, a checksum over stored dimensions and facts, and newer instances.
 * rebuild fills a separate build tree under the model read lock and retries on failure. The result
 * stays pending until commit swaps it in as the live tree under the write lock; rollback discards
 * it instead. matches and OfflineCubeMatchInfo.prepare collect a load filter in the matrix, and
 * load then reads it.
 */
package de.dorlevex.server.model.cube.offline;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.instancemanager.MasterFileManager;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.CubeImpl;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.InfinityDBHelper;
import de.dorlevex.util.cron.CronChecker;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OfflineCube extends CubeImpl {

	public static final String FILEEXTENSION = ".cube";

	/**
	 * Written into every build and compared on open; any other stored value makes openDatabase
	 * reject the file as corrupted.
	 */
	private static final String DB_VERSION = "20100911";

	/**
	 * Entity classes 1 to 5 tag single metadata values in the tree: entry count, build duration,
	 * checksum, version and unmapped key count.
	 */
	private static EntityClass ENTITY_DB_VERSION = new EntityClass(4);

	public static EntityClass ENTITY_SIZE = new EntityClass(1);

	private static EntityClass ENTITY_BUILD_DURATION = new EntityClass(2);

	private static EntityClass ENTITY_CHECKSUM = new EntityClass(3);

	private static EntityClass ENTITY_UNMAPPED_KEYS = new EntityClass(5);

	private MasterFileManager masterFileManager;

	private String cronPattern = null;

	/**
	 * Live tree that queries read through the aggregator; null while the cube is unavailable.
	 */
	private ControlledBTree db = null;

	/**
	 * In memory there is no instance file: openDatabase does nothing, and the build tree itself
	 * becomes db at commit.
	 */
	private boolean inMemory = false;

	/**
	 * Set at the start of each build attempt and cleared only by cleanUp, so isBuilding stays true
	 * until commit or rollback.
	 */
	private IOlapProcess buildProcess = null;

	/**
	 * Seconds; rebuild multiplies it by 1000 for the process timeout timestamp.
	 */
	private long buildTimeout;

	/**
	 * Tree being written by rebuild, held until commit or rollback takes it.
	 */
	private ControlledBTree buildDb = null;

	private String lastErrorMessage = null;

	private Aggregator aggregator;

	private Aggregator buildAggregator;

	private AggregatorFactory aggregatorFactory;

	/**
	 * Both flag arrays are indexed by model ordinal and filled by buildDimensionFlags.
	 */
	private boolean[] storedDimensions;

	private boolean[] sourceCubeDimensions;

	private Cube sourceCube;

	/**
	 * Time of the previous synchronize call, the cron base when no instance file timestamp is
	 * available.
	 */
	private long lastSynchronize;

	private boolean hasFailoverCube;

	/**
	 * "fast" or "full", in any case, turns on validation after a build; any other value skips it.
	 */
	private String validate;

	/**
	 * Extra attempts after the first; a negative value makes rebuild do nothing.
	 */
	private int buildRetryCount;

	public OfflineCube(String name, Model model, Cube sourceCube,
			String cronPattern, long timeout, String validate, int retryCount,
			Expression matchExpression, AggregatorFactory factory,
			boolean storeInMemory, boolean hasFailoverCube)
			throws IOlapException {
		// Older instance files are removed first. A corrupt or unreadable instance is only
		// recorded through onFailure, so construction succeeds and the cube is simply unavailable.
		super(name, model, matchExpression, false);
		this.sourceCube = sourceCube;
		this.buildTimeout = timeout;
		this.buildRetryCount = retryCount;
		this.validate = validate;
		this.aggregatorFactory = factory;
		this.cronPattern = cronPattern;
        this.inMemory = storeInMemory;
        this.hasFailoverCube = hasFailoverCube;
        this.masterFileManager = new MasterFileManager(model, ModelHelper.getDataFolder(getModel()), name, FILEEXTENSION);
        this.masterFileManager.removeOlderInstances();
		if (this.masterFileManager.getInstanceFile().exists()) {
            try {
                openDatabase();
            } catch (OfflineCubeCorruptedError e) {
                onFailure(e);
            } catch (IOException e) {
                onFailure(e);
            }
		}
	}

    @Override
    public Integer getPriority() {
        return Cube.PRIORITY_STORE;
    }    

    @Override
    public String getType() {
        return "Offline cube";
    }

    public boolean isAvailable() {
		// Both must be set; close clears both, onFailure clears the tree.
		if ((db != null) && (aggregator != null))
			return true;
		return false;
	}

	public boolean isBuilding() {
		if (buildProcess != null)
			return true;
		return false;
	}

	private void openDatabase() throws IOException, IOlapException {
		// In-memory cubes have no file to reopen and become available only through commit.
		if (inMemory)
			return;
		ControlledBTree newDB = null;
		// The cursor is the version entity prefix; the key following it holds the stored version
		// string at offset o, and no such key means the file lacks one.
		Cu cu = Cu.alloc();
		try {
			newDB = ControlledBTree.open(masterFileManager.getInstanceFile()
					.getAbsolutePath(), false);
			cu.clear().append(ENTITY_DB_VERSION);
			int o = cu.length();
			if (!newDB.next(cu, o))
				throw new OfflineCubeCorruptedError("Missing database-version");
			String version = cu.stringAt(o);
			if (!version.equals(DB_VERSION))
				throw new OfflineCubeCorruptedError(
						"Deprecated database-version '" + version + "'");
			this.aggregator = aggregatorFactory.create(this, newDB);
			buildDimensionFlags();
		} catch (Throwable e) {
			Log.error(e);
			if (newDB != null)
				newDB.close();
			newDB = null;
			if (e instanceof IOException)
				throw (IOException) e;
			if (e instanceof OfflineCubeCorruptedError)
				throw (OfflineCubeCorruptedError) e;
			throw new OfflineCubeCorruptedError(e.toString());
		}
		// Assigned last, so isAvailable stays false whenever a check above fails.
		db = newDB;
	}

	private boolean update(IOlapProcess process) throws IOlapException,
			IOException {
		// Both trees are closed first. Only when the manager moves to a newer instance is it
		// opened and older files pruned; no newer instance or a corrupt one gives false.
		close(process);
		try {
			if (masterFileManager.update()) {
				openDatabase();
				masterFileManager.removeOlderInstances();
                return true;
			}
		} catch (OfflineCubeCorruptedError e) {
			onFailure(e);
		}
        return false;
	}

	@Override
	public void close(IOlapProcess process) throws IOlapException {
		// Under the write lock both aggregators are dropped; discarding a pending build also
		// deletes its build file.
		getWriteLock(process);
		try {
			this.aggregator = null;
			this.buildAggregator = null;
			if (db != null) {
				db.close();
				db = null;
			}
			if (buildDb != null) {
				buildDb.close();
				buildDb = null;
				buildProcess = null;
				masterFileManager.deleteBuildFile();
			}
		} catch (IOException e) {
			throw IOlapException.convert(e);
		} finally {
			releaseWriteLock();
		}
	}

    @Override
    public void clear(IOlapProcess process) throws IOlapException {
        delete(process);
    }
    
	@Override
	public void delete(IOlapProcess process) throws IOlapException {
		try {
			close(process);
			masterFileManager.deleteInstanceFile();
		} catch (IOException e) {
			throw IOlapException.convert(e);
		}
	}

	private void onFailure(Exception e) {
		// The message stays readable through getLastErrorMessage; IOlapError subtypes such as the
		// corrupted error are only logged at debug level.
		lastErrorMessage = e.getMessage();
		if (!(e instanceof IOlapError))
			Log.error(e);
		else
			Log.debug(lastErrorMessage);
		try {
			if (db != null) {
				db.close();
				db = null;
			}
		} catch (IOException ee) {
			Log.error(ee);
		}
	}

	@Override
	public boolean synchronize(IOlapProcess process) throws IOlapException {
		// An engine configured offline never rebuilds here.
		if ( Engine.getConfig().isOffline() )
			return false;
		boolean rebuild = false;
		if (!isAvailable() && getModel().isBuildOfflineStores())
			rebuild = true;
		// Cron base is the instance timestamp, else the previous call time. Example: a first call
		// with no file sees 0 and skips the cron check; the next call uses the first call's time.
		long lastRebuild = getLastRebuild();
		if (lastRebuild == 0)
			lastRebuild = this.lastSynchronize;
		this.lastSynchronize = System.currentTimeMillis();
		if (lastRebuild > 0) {
			CronChecker cronChecker = new CronChecker(lastRebuild, System
					.currentTimeMillis(), cronPattern);
			if (cronChecker.checkTrigger()) {
				rebuild = true;
				this.lastErrorMessage = "Cube is outaged";
			}
		}
		// A checksum mismatch always sets the message, but triggers a rebuild only when the model
		// builds offline stores.
		if (isAvailable() && hasChanged()) {
			lastErrorMessage = "Cube is invalid";
			if (getModel().isBuildOfflineStores())
				rebuild = true;
		}
		// A newer instance also leads into rebuild, which adopts it through update instead of
		// building.
		if (masterFileManager.checkForNewerInstance())
			rebuild = true;
		if ( rebuild )
			return rebuild(process);
		return false;
	}

	public boolean rebuild(IOlapProcess process) throws IOlapException {
		// Returns false when a build is already pending, when retries are negative, or when a
		// newer instance was adopted instead; true after a build left pending for commit.
		if (isBuilding())
			return false;
		try {
			// With the lock held, an instance published meanwhile is loaded rather than building
			// again.
			if (masterFileManager.waitForLock(process)) {
				if (masterFileManager.checkForNewerInstance()) {
					update(process);
                    return false;
				}
			}
			getModel().getReadLock(process);
			try {
				if (buildRetryCount < 0)
					return false;
				// Runs buildRetryCount + 1 attempts: a count of 2 tries with n = 2, 1, 0, and only
				// the failure at n = 0 is rethrown.
				for (int n = buildRetryCount; n >= 0; n--) {
					this.buildProcess = process;
					this.buildDb = null;
					long startTime = System.currentTimeMillis();
					// A timeout of 60 gives startTime + 60000 ms.
					process.setTimeoutTimestamp(startTime + buildTimeout * 1000);
					Log.push(Log.debug("Building " + getName() + " of model "
							+ getModel()));
					try {
						Log.debug("Build timeout = " + buildTimeout + "s");
						// Removes a build file left behind so each attempt starts from an empty
						// tree.
						masterFileManager.deleteBuildFile();
						if (inMemory)
							this.buildDb = ControlledBTree.createInMemory();
						else
							this.buildDb = ControlledBTree
									.createWithLargeBuffer(masterFileManager
											.getBuildFile().getAbsolutePath());
						// Version first, then the aggregated data, then count, checksum and
						// unmapped keys; the checksum reflects dimensions and facts as they stand
						// after processing, which later hasChanged calls compare against.
						InfinityDBHelper.writeStringInfo(buildDb,
								ENTITY_DB_VERSION, DB_VERSION);
						this.buildAggregator = aggregatorFactory.create(this,
								buildDb);
						aggregatorFactory.process(process, buildAggregator);
						InfinityDBHelper.writeLongInfo(buildDb, ENTITY_SIZE,
								buildAggregator.getCount());
						long checksum = getNeededChecksum();
						InfinityDBHelper.writeLongInfo(buildDb,
								ENTITY_CHECKSUM, checksum);
						InfinityDBHelper.writeLongInfo(buildDb,
								ENTITY_UNMAPPED_KEYS, buildAggregator
										.getUnmappedKeys());
						boolean doValidate = false;
						boolean fastValidate = false;
						if ("fast".equalsIgnoreCase(this.validate)) {
							doValidate = true;
							fastValidate = true;
						} else if ("full".equalsIgnoreCase(this.validate)) {
							doValidate = true;
							fastValidate = false;
						}
						if (doValidate)
							this.buildAggregator.validate(process, fastValidate);
						long duration = System.currentTimeMillis() - startTime;
						InfinityDBHelper.writeLongInfo(buildDb,
								ENTITY_BUILD_DURATION, duration);
						// A file tree is closed after its commit because commit reopens it as the
						// published instance; an in-memory tree stays open since it becomes db.
						buildDb.commit();
						if (!inMemory)
							buildDb.close();
						EventLog.log(EventLog.EVENT_STORE_BUILD, process
								.getSession(), getModel().getName(), null,
								getName(), duration);
						lastErrorMessage = null;
						// buildDb and buildAggregator are left in place for prepareCommit and
						// commit.
						break;
					} catch (Throwable e) {
						EventLog.log(EventLog.EVENT_STORE_BUILD, process
								.getSession(), getModel().getName(), null,
								getName(), System.currentTimeMillis()
										- startTime, e);
						Log.error(e);
						this.lastErrorMessage = e.getMessage();
						// Drops the failed attempt's tree and file before the next try.
						cleanUp();
						if (n == 0)
							throw IOlapException.convert(e);
						Log.debug("Store-build failed, retrying...");
					} finally {
						Log.pop();
					}
				}
			} finally {
				getModel().releaseReadLock();
			}
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		} finally {
		    // Releases the manager's lock on every path, including failures.
		    masterFileManager.release();
		}
        return true;
	}

	/**
	 * Each step catches its own errors, so a failing aggregator cleanup still closes the tree and
	 * deletes the build file.
	 */
	private void cleanUp() {
		this.buildProcess = null;
		try {
			if (buildAggregator != null) {
				buildAggregator.cleanUp();
				buildAggregator = null;
			}
		} catch (Throwable ex) {
			Log.error(ex);
		}
		try {
			if (buildDb != null) {
				buildDb.close();
				buildDb = null;
			}
		} catch (Throwable ex) {
			Log.error(ex);
		}
		masterFileManager.deleteBuildFile();
	}

	private boolean hasChanged() throws IOlapException {
		try {
			// An unavailable cube counts as changed, which also keeps getStoredChecksum away from
			// a null tree.
			if (!isAvailable())
				return true;
			long dimensionChecksum = getNeededChecksum();
			long checksum = getStoredChecksum();
			if (checksum != dimensionChecksum)
				return true;
			return false;
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	private long getNeededChecksum() throws IOlapException {
		// XOR of each stored dimension checksum shifted by its ordinal mod 4, then of each fact id
		// hash. Example: checksum 5 at ordinal 0 and 3 at ordinal 5 give 5 ^ (3 << 1) = 5 ^ 6 = 3;
		// order does not matter.
		long checksum = 0;
		for (Dimension dimension : aggregatorFactory.getStoredDimensions()) {
			checksum ^= (dimension.getChecksum() << (getModel().getOrdinal(
					dimension) % 4));
		}
		for (Key key : getFacts())
			checksum ^= key.getId().hashCode();
		return checksum;
	}

	public long getLastRebuild() {
		return masterFileManager.getInstanceTimestamp();
	}

	@Override
	public boolean prepareCommit(IOlapProcess process) throws IOlapException {
		super.prepareCommit(process);
		try {
			if (buildDb == null)
				return false;
			masterFileManager.preparePublish(process);
            return true;
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	@Override
	public void commit(IOlapProcess process) throws IOlapException {
		// Nothing pending means the live tree stays as it is.
		if (buildDb == null)
			return;
		long start = System.currentTimeMillis();
		getWriteLock(process);
		try {
			if (this.db != null) {
				this.db.close();
				this.db = null;
			}
			// In memory the build tree is handed over as is; otherwise the manager publishes the
			// build file as the instance file and it is reopened.
			if (inMemory) {
				this.db = buildDb;
				buildDb = null;
			} else {
				buildDb = null;
				masterFileManager.publish(process);
				this.db = ControlledBTree.open(masterFileManager
						.getInstanceFile().getAbsolutePath(), false);
			}
			this.aggregator = aggregatorFactory.create(this, db);
			buildDimensionFlags();
			super.commit(process);
			long end = System.currentTimeMillis();
			Log.debug(this + " committed (" + (end - start) + "ms)");
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		} finally {
			// After a successful swap buildDb is already null, so cleanUp clears buildProcess and
			// buildAggregator and deletes any leftover build file.
			cleanUp();
			releaseWriteLock();
		}
	}

	@Override
	public void rollback(IOlapProcess process) {
		// Cancels publishing and discards the pending build; errors are only printed, never
		// thrown.
		try {
			masterFileManager.cancelPublish(process);
			cleanUp();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public long getLastBuildDuration() throws IOException {
		// While a build is pending its aggregator answers; otherwise the stored metadata, or 0
		// without a tree; the two methods below follow the same order.
		if (buildAggregator != null)
			return buildAggregator.getBuildDuration();
		if (db == null)
			return 0;
		return InfinityDBHelper.getLongInfo(db, ENTITY_BUILD_DURATION);
	}

	public long getUnmappedKeyCount() throws IOException {
		if (buildAggregator != null)
			return buildAggregator.getUnmappedKeys();
		if (db == null)
			return 0;
		return InfinityDBHelper.getLongInfo(db, ENTITY_UNMAPPED_KEYS);
	}

	public long countEntries() throws IOException {
		if (buildAggregator != null)
			return buildAggregator.getCount();
		if (db == null)
			return 0;
		return InfinityDBHelper.getLongInfo(db, ENTITY_SIZE);
	}

	public long getStoredChecksum() throws IOException {
		// Reads db without a null check; hasChanged only calls it when the cube is available.
		return InfinityDBHelper.getLongInfo(db, ENTITY_CHECKSUM);
	}

	public double getProgress() {
		if (buildProcess == null)
			return 0;
		// Divides by 100, so a progress of 50 yields 0.5.
		return ((double) buildProcess.getProgress()) / 100;
	}

	@Override
	public MatchInfo matches(IOlapProcess process, Filter filter,
			Matrix matrix, boolean singleCube) throws IOlapException {
		// When unusable, the cube steps aside with no match if its source cube is still in the
		// model; otherwise the query fails.
		if (!isAvailable() || hasChanged()) {
			if (getModel().getCubes().contains(sourceCube))
				return null;
			throw new IOlapError(this + " is currently not available");
		}
		MatchInfo basicMatch = super.matches(process, filter, matrix,
				singleCube);
		if (basicMatch == null)
			return null;
		filter = basicMatch.getFilter();
		Collection<Filter> restFilters = basicMatch.getRestFilters();
		Dimension lineDimension = getModel().getLineDimension();
		// Any non-root key on the line dimension rules the store out.
		for (Iterator<Key> i = filter.getKeysIterator(lineDimension); i
				.hasNext();) {
			Key key = i.next();
			if (key.isRoot())
				continue;
			return null;
		}
		// The source cube must match as well; its filter and rest filters are adopted.
		MatchInfo sourceMatch = sourceCube.matches(process, filter, matrix,
				false);
		if (sourceMatch == null)
			return null;
		filter = sourceMatch.getFilter();
		restFilters.addAll(sourceMatch.getRestFilters());
		// Starts from the source factor. Every fact must be stored, and each non-fact dimension
		// with a non-root key that the source maps but the store lacks lowers it once. Example:
		// factor 5 with two such dimensions gives 3.
		int count = sourceMatch.getFactor();
		Filter matchFilter = sourceMatch.getFilter();
		for (Iterator<Dimension> d = matchFilter.getDimensionsIterator(); d
				.hasNext();) {
			Dimension dimension = d.next();
			if (dimension.isFactDimension()) {
				for (Iterator<Key> i = matchFilter
						.getKeysIterator(dimension); i.hasNext();) {
					Key key = i.next();
					if (getFactIndex(key) != -1)
						continue;
					return null;
				}
				continue;
			}
			for (Iterator<Key> i = matchFilter.getKeysIterator(dimension); i
					.hasNext();) {
				Key key = i.next();
				if (key.isRoot())
					continue;
				int o = getModel().getOrdinal(dimension);
				if (storedDimensions[o] || !sourceCubeDimensions[o])
					continue;
				count--;
				break;
			}
		}
		return new OfflineCubeMatchInfo(this, count, filter, restFilters);
	}

	private int getFactIndex(Key fact) throws IOlapException {
		return getFacts().indexOf(fact);
	}

	public String getCronPattern() {
		return cronPattern;
	}

    public String getDescription() {
        return null;
    }

	@Override
	public List<Dimension> getDimensions() throws IOlapException {
		return aggregatorFactory.getStoredDimensions();
	}

	@Override
	public List<Key> getFacts() throws IOlapException {
		return aggregatorFactory.getStoredFacts();
	}

    public boolean isVisible() {
        return true;
    }
    
	/**
	 * Needs aggregator already set; openDatabase and commit call it right after creating one.
	 */
	private void buildDimensionFlags() throws IOlapException {
		storedDimensions = new boolean[getModel().countDimensions()];
		Dimension[] dimensions = aggregator.getDimensions();
		for (int n = 0; n < storedDimensions.length; n++) {
			storedDimensions[n] = contains(dimensions, getModel()
					.getDimension(n));
		}
		sourceCubeDimensions = new boolean[getModel().countDimensions()];
		for (Dimension d : sourceCube.getMappedDimensions()) {
			sourceCubeDimensions[getModel().getOrdinal(d)] = true;
		}
	}

	private boolean contains(Dimension[] array, Dimension value) {
		// Compares by identity, not equals.
		for (Object o : array)
			if (o == value)
				return true;
		return false;
	}

	@Override
	public int getMatchMode() {
		return Matcher.MATCHMODE_BEST;
	}

	@Override
	public boolean hasDataForKey(Key key) throws IOlapException {
		if (key.getDimension().isFactDimension())
			return getFacts().contains(key);
		// A store not built yet knows no keys; the other cubes of the model answer
		if (aggregator == null)
			return false;
		return aggregator.hasDataForKey(key);
	}

	public String[] getLog() {
		if (aggregator == null)
			return null;
		return aggregator.getLogEntries();
	}

	@Override
	public int load(IOlapProcess process, Matrix matrix,
			QueryParameter[] parameters) throws IOlapException {
		// Takes the filter gathered by OfflineCubeMatchInfo.prepare and removes it from the
		// matrix, so the next query starts with none; without one nothing is loaded and 0 is
		// returned.
		Filter loadFilter = (Filter) matrix.getCubeUserObject(this, "loadFilter");
		matrix.removeCubeUserObject(this);
		if (loadFilter == null)
			return 0;
		if (aggregator == null)
			throw new IOlapException("Internal error: Store " + this
					+ " not available");
		Log.debug("Loading " + loadFilter);
		return aggregator.getValues(process, matrix, loadFilter);
	}

	public Aggregator getAggregator() {
		return aggregator;
	}

	public Collection<Dimension> getMappedDimensions() throws IOlapException {
		throw new IOlapException("Not implemented");
	}

	@Override
	public boolean hasFailoverCube() {
		return hasFailoverCube;
	}

	public void validate(IOlapProcess process) throws IOException, IOlapError {
		// Full validation under the read lock; does nothing while no aggregator exists.
		getReadLock(process);
		try {
			if (aggregator != null)
				aggregator.validate(process, false);
		} finally {
			releaseReadLock();
		}
	}
}
