/*
 * Persistent cache that keeps computed cell values in a B-tree file managed by a
 * MasterFileManager. Each entry key is ENTITY_ENTRY, the coordinate and the write time in
 * milliseconds, followed by the encoded value; separate keys hold the entry count, nextNode, the
 * format version, a checksum over all dimensions and a checksum of the cache definition. The
 * constructor reopens and validates an existing file or recreates it. setValue and markAsNull add
 * entries, matches copies hits into the matrix and reports what is missing, and synchronizeCache
 * drops entries older than the maximum age. The count reaches disk through commit, rebuild and
 * close.
 */
package de.dorlevex.server.model.cube.cache;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.instancemanager.MasterFileManager;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.InfinityDBHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Cache implementation that stores calculated values in a file on disk.
 */
public class FileCache extends Cache {

	public final static String FILEEXTENSION = ".cache";

	private static final String DB_VERSION = "20111116";

	private static final String CACHE_TYPE = "FILE-CACHE";

	private static final EntityClass ENTITY_ENTRY = new EntityClass(0);

	private static final EntityClass ENTITY_SIZE = new EntityClass(1);

	private static final EntityClass PREFIX_DB_VERSION = new EntityClass(2);
	
	private static final EntityClass PREFIX_CHECKSUM = new EntityClass(3);
	
	private static final EntityClass ENTITY_NEXT_NODE = new EntityClass(4);
	
	private static final EntityClass PREFIX_DEFINITION_CHECKSUM = new EntityClass(5);
	
	private ControlledBTree _db = null;

	/**
	 * Maximum entry age in seconds; null disables age-based removal in synchronizeCache.
	 */
	private Integer _maxAge;

	private MasterFileManager _masterFileManager;

	/**
	 * Held in memory and written by storeEntryCount; read from the ENTITY_SIZE key when an
	 * existing file is reopened.
	 */
	private long entryCount;
	
	private int nextNode = 1;
	
	/**
	 * Stored in the file header and compared on reopen; FileCacheFactory derives it from the match
	 * configuration.
	 */
	private int definitionChecksum = 0;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            - Name of Cube
	 * @param model
	 *            - Model of Cube
	 * @param matchExpression
	 *            - expression selecting the facts handled by this cache
	 * @param cacheName
	 *            - name of the cache-file (without folder)
	 * @param maxAge
	 *            - maximum age in seconds of a cached value
	 * @param cronPattern
	 *            - CRON-Pattern for synchronizing the cache
	 * @param definitionChecksum
	 *            - checksum of the cache definition
	 * @throws IOlapException
	 */
	protected FileCache(String name, Model model, Expression matchExpression,
			String cacheName, Integer maxAge, String cronPattern, int definitionChecksum)
			throws IOlapException {
		super(name, model, matchExpression, cronPattern);
		this.definitionChecksum = definitionChecksum;
		try {
			// Only plain file names are accepted; the folder always comes from the model's data
			// folder.
			if (cacheName.contains("/") || cacheName.contains("\\")) {
				throw new IOlapException(
						"Filecache-names must not contain folder-informations");
			}
			_maxAge = maxAge;
			File dataFolder = ModelHelper.getDataFolder(getModel());
			_masterFileManager = new MasterFileManager(getModel(), dataFolder,
					cacheName, FILEEXTENSION);
			if (_masterFileManager.getInstanceFile().exists()) {
				try {
					_db = ControlledBTree.open(_masterFileManager
							.getInstanceFile().getAbsolutePath(), true);
					checkDbVersion();
				} catch (Throwable e) {
					if (_db != null) {
						_db.close();
						_masterFileManager.deleteInstanceFile();
						_db = null;
					}
				}
			}
			if (_db == null) {
				_db = ControlledBTree.create(_masterFileManager
						.getInstanceFile().getAbsolutePath());
				writeDbVersion();
			} else {
				// Only a reused file has a stored count; a newly created one starts at zero.
				loadEntryCount();
			}
		} catch (FileCacheCorruptException e) {
			// The cube is still being constructed, so it is cleared with a null process and takes
			// no write lock.
			Log.warn(this + " is corrupted ( " + e.toString() + " ), clearing");
			clear(null);
		} catch (Exception e) {
			throw IOlapException.convert(e);
		}
	}

	private void writeDbVersion() throws IOlapException {
		try {
			Cu cursor = Cu.alloc();
			cursor.clear().append(PREFIX_DB_VERSION).append(DB_VERSION);
			_db.insert(cursor);
			// The header records the dimension checksum and the definition checksum that were
			// current at creation, so a later open can detect a changed model or definition.
			cursor.clear().append(PREFIX_CHECKSUM).append(getNeededChecksum());
			_db.insert(cursor);
			cursor.clear().append(PREFIX_DEFINITION_CHECKSUM).append(definitionChecksum);
			_db.insert(cursor);
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}
	
	private void checkDbVersion() throws IOlapException {
		try {
			Cu cursor = Cu.alloc();
			cursor.clear().append(PREFIX_DB_VERSION);
			int offset = cursor.length();
			// A false result means no key with this prefix exists; otherwise the stored value is
			// read right after the prefix, at offset.
			if (!_db.next(cursor, offset)) {
				throw new FileCacheCorruptException("Missing database-version");
			}
			String version = cursor.stringAt(offset);
			if (!version.equals(DB_VERSION)) {
				throw new FileCacheCorruptException(
						"Deprecated database-version '" + version + "'");
			}
			cursor.clear().append(PREFIX_CHECKSUM);
			offset = cursor.length();
			if (!_db.next(cursor, offset)) {
				throw new FileCacheCorruptException("Missing cache checksum");
			}
			long oldChecksum = cursor.longAt(offset);
			if (oldChecksum != getNeededChecksum()) {
				throw new FileCacheCorruptException("Wrong cache checkum (at least one dimension has changed");
			}
			
			cursor.clear().append(PREFIX_DEFINITION_CHECKSUM);
			offset = cursor.length();
			// The definition checksum is optional: a file without it passes, and only a present,
			// different value fails.
			if (_db.next(cursor, offset)) {
				int oldDefinitionChecksum = cursor.intAt(offset);
				if (oldDefinitionChecksum != definitionChecksum) {
					throw new FileCacheCorruptException("Wrong cache checkum (cache definition has changed)");
				}
			}

		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (_db != null) {
			_db.close();
			_db = null;
		}
		super.finalize();
	}

	@Override
	public String getType() {
		return CACHE_TYPE;
	}

	/**
	 * Set a single value in the cache
	 */
	public boolean setValue(IOlapProcess process, Coordinate coordinate,
			Object value, Matrix matrix) throws IOlapException {
		try {
			Dimension lineDimension = getModel().getLineDimension();
			// Only coordinates whose line-dimension key is the root are cached; any other
			// coordinate is rejected with false and not stored.
			if (!coordinate.get(lineDimension).isRoot()) {
				return false;
			}
			Filter filter = new Filter(getModel(), coordinate);
			// The coordinate must also fall inside this cache's match expression.
			if (super.matches(process, filter, null, false) == null) {
				return false;
			}
			Cu cursor = Cu.alloc().append(ENTITY_ENTRY).append(coordinate);
			boolean existed = _db.next(cursor, cursor.len);
			// The timestamp is part of the key, so the old row is deleted first; otherwise
			// rewriting a coordinate would leave two rows for it.
			if (existed) {
				_db.deleteAll(Cu.alloc().append(ENTITY_ENTRY).append(coordinate));
			}
			cursor.clear().append(ENTITY_ENTRY).append(coordinate)
					.append(System.currentTimeMillis());
			InfinityDBHelper.encodeValue(value, cursor);
			_db.insert(cursor);
			// The count grows only for coordinates that had no row, so overwriting a value leaves
			// it unchanged.
			if (!existed) {
				entryCount++;
			}
			return true;
		} catch (Exception e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * Mark the values of the filter as null where no value is cached yet
	 */
	public void markAsNull(IOlapProcess process, Filter filter) throws IOlapException {
		try {
			MatchInfo info = super.matches(process, filter, null, false);
			if (info == null) {
				return;
			}
			// Iterates the filter narrowed to this cache's match, not the caller's original
			// filter.
			filter = info.getFilter();
			for (Coordinate coordinate : filter) {
				Dimension lineDimension = getModel().getLineDimension();
				if (!coordinate.get(lineDimension).isRoot()) {
					continue;
				}
				Cu cursor = Cu.alloc().append(ENTITY_ENTRY).append(coordinate);
				int offset = cursor.len;
				// Existing rows are left alone. Only gaps get a null value with the current
				// timestamp, so later lookups find a cached null.
				if (!_db.next(cursor, offset)) {
					cursor.append(System.currentTimeMillis());
					InfinityDBHelper.encodeValue(null, cursor);
					_db.insert(cursor);
					entryCount++;
				}
			}
		} catch (Exception e) {
			throw IOlapException.convert(e);
		}
	}
	
	@Override
	public void commit(IOlapProcess process) throws IOlapException {
		try {
			// Writes the count and nextNode and commits the B-tree; on an IOException the whole
			// cache is cleared without locking.
			storeEntryCount(entryCount);
		} catch (IOException e) {
			Log.warn("Unable to commit cache (" + e.getMessage() + ")");
			clear(null);
		}
	}
	
	/**
	 * Writes the cached values into the matrix and informs the caller which
	 * values are still missing
	 */
	@Override
	public MatchInfo matches(IOlapProcess process, Filter filter, Matrix matrix, boolean singleCube)
			throws IOlapException {
		try {
			// After delete, until clearImpl recreates the file, every lookup misses.
			if (_db == null) {
				return null;
			}
			MatchInfo basicMatch = super.matches(process, filter, matrix, singleCube);
			if (basicMatch == null) {
				return null;
			}
			filter = basicMatch.getFilter();
			Set<Key> restKeys = new HashSet<Key>();
			boolean anyFound = false;
			Iterator<Coordinate> iterator = filter.iterator();
			while (iterator.hasNext()) {
				Coordinate coord = iterator.next();
				// process must not be null here; a kill or timeout surfaces as an IOlapError and
				// is rethrown below.
				process.checkInterrupt();
				Cu cursor = Cu.alloc().append(ENTITY_ENTRY).append(coord);
				int offset = cursor.len;
				if (_db.next(cursor, offset)) {
					// Skips the stored timestamp so that decoding starts at the value.
					offset = cursor.skipLong(offset);
					Object value = InfinityDBHelper.decodeValue(getModel(),
							cursor, offset);
					matrix.setValue(coord, value, this);
					anyFound = true;
				} else {
					// Every key of each missing coordinate goes into one set, so all misses end up
					// in a single rest filter.
					for (Key k : coord) {
						restKeys.add(k);
					}
				}
			}
			// Example: three coordinates, two cached and one missing, give two matrix writes and a
			// rest filter built from the third one's keys. With none cached the result is null, as
			// if the cache did not match at all.
			if (!anyFound) {
				return null;
			}
			List<Filter> restFilters = new ArrayList<Filter>();
			if (!restKeys.isEmpty()) {
				restFilters.add(new Filter(getModel(), restKeys));
			}
			// The info carries no filter and a factor of 0; only the rest filters tell the caller
			// what still needs computing.
			return new FileCacheMatchInfo(this, null, 0, restFilters);
		} catch (Exception e) {
			IOlapException converted = IOlapException.convert(e);
			// A kill or timeout (IOlapError from checkInterrupt) stops the caller.
			if (converted instanceof IOlapError) {
				throw converted;
			}
			// Any other failure is logged as corruption and treated as no match; the file is not
			// cleared here.
			Log.warn(this + " is corrupted ( " + e.toString() + " )");
			return null;
		}
	}

	@Override
	protected int load(IOlapProcess process, Matrix matrix, Filter loadFilter)
			throws IOlapException {
		return 0;
	}

	@Override
	public Integer getPriority() {
		return Cube.PRIORITY_CACHE;
	}

	@Override
	public void synchronizeCache() throws IOlapException {
		if (_maxAge != null) {
			rebuild();
		}
	}

	private void rebuild() throws IOlapException {
		long start = System.currentTimeMillis();
		try {
			if (_maxAge != null) {
				// Example: with _maxAge 3600 and a current time of 10,000,000 ms, entries written
				// before 6,400,000 ms are deleted.
				long minimumTimestamp = System.currentTimeMillis()
						- (_maxAge * 1000L);
				long scanned = 0;
				long added = 0;
				long removed = 0;
				Cu cursor = Cu.alloc().append(ENTITY_ENTRY);
				int offset = cursor.length();
				while (_db.next(cursor, offset)) {
					// Coordinate.skip jumps over the encoded coordinate so that the timestamp
					// after it can be read.
					int dateOffset = Coordinate.skip(getModel(), cursor, offset);
					long date = cursor.longAt(dateOffset);
					if (date >= minimumTimestamp) {
						added++;
					} else {
						_db.delete(cursor);
						removed++;
					}
					scanned++;
				}
				// The stored count and the in-memory count are both set to the number of rows kept
				// by this scan.
				storeEntryCount(added);
				entryCount = added;
				long duration = System.currentTimeMillis() - start;
				if (removed > 0) {
					Log.debug(this + " reorganized ( " + scanned
							+ " entries scanned / " + added
							+ " entries kept / " + removed + " entries removed / " + duration/ 1000.0 + "s )");
					if (entryCount == 0) {
						_db.clear();
					}
					_db.commit();
				}
			}
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	private void storeEntryCount(long added) throws IOException {
		Cu sizeCursor = Cu.alloc().append(ENTITY_SIZE);
		// The old key is deleted before the insert, so ENTITY_SIZE and ENTITY_NEXT_NODE each stay
		// a single key with the value right after the prefix, as loadEntryCount expects.
		_db.deleteAll(sizeCursor);
		sizeCursor.clear().append(ENTITY_SIZE).append(added);
		_db.insert(sizeCursor);
		
		Cu nodeCursor = Cu.alloc().append(ENTITY_NEXT_NODE);
		_db.deleteAll(nodeCursor);
		nodeCursor.clear().append(ENTITY_NEXT_NODE).append(nextNode);
		_db.insert(nodeCursor);
		
		_db.commit();
	}

	@Override
	public void close(IOlapProcess process) {
		// Each step has its own try, so a failure is logged and the next step still runs; the
		// count is stored before the file is closed.
		try {
			if (_db != null) {
				storeEntryCount(entryCount);
			}
		} catch (Exception e) {
			Log.error(e);
		}
		try {
			super.close(process);
		} catch (Exception e) {
			Log.error(e);
		}
		try {
			if (_db != null) {
				_db.close();
				_db = null;
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	@Override
	protected void clearImpl(IOlapProcess process) throws IOlapException {
		try {
			// delete closes and removes the file and resets the counters; a fresh file with the
			// current headers takes its place.
			delete(process);
			_db = ControlledBTree.create(_masterFileManager
					.getInstanceFile().getAbsolutePath());
			writeDbVersion();
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	@Override
	public long countEntries() {
		return entryCount;
	}

	private void loadEntryCount() {
		try {
			Cu cursor = Cu.alloc().append(ENTITY_SIZE);
			int offset = cursor.length();
			// Missing keys keep the field defaults, and read failures are only logged, so the
			// constructor continues with whatever was read.
			if (_db.next(cursor, offset)) {
				entryCount = cursor.longAt(offset);
			}
			
			cursor.clear().append(ENTITY_NEXT_NODE);
			offset = cursor.length();
			if (_db.next(cursor, offset)) {
				nextNode = cursor.intAt(offset);
			}
			
		} catch (Throwable e) {
			Log.error(e);
		}
	}

	@Override
	public void delete(IOlapProcess process) throws IOlapException {
		try {
			try {
				if (_db != null && !_db.isClosed()) {
					_db.close();
				}
			} catch (Exception e) {
				Log.error(e);
			}
			_db = null;
			entryCount = 0;
			nextNode = 1;
			_masterFileManager.deleteInstanceFile();
		} catch (Throwable e) {
			throw IOlapException.convert(e);
		}
	}

	@Override
	public List<Dimension> getDimensions() throws IOlapException {
		throw new NotImplementedException();
	}

	public String getDescription() {
		return null;
	}

	public boolean isVisible() {
		return false;
	}

	private long getNeededChecksum() throws IOlapException {
		long checksum = 0;
		for (Dimension dimension : getModel().getDimensions()) {
			// Each dimension checksum is shifted left by its model ordinal modulo 4 and XORed in.
			// Example: checksum 5 at ordinal 0 and checksum 3 at ordinal 1 give 5 ^ 6 = 3.
			checksum = checksum ^ (dimension.getChecksum() << (getModel().getOrdinal(dimension) % 4));
		}
		return checksum;
	}

	@Override
	public boolean isOutaged() throws IOlapException {
		try {
			// A closed or deleted cache (null _db) is never reported outaged.
			if (_db == null) {
				return false;
			}
			Cu cursor = Cu.alloc().append(PREFIX_CHECKSUM);
			int offset = cursor.length();
			// A missing checksum counts as outaged. Only the dimension checksum is compared here,
			// not the format version or the definition checksum.
			if (!_db.next(cursor, offset)) {
				return true;
			}
			long oldChecksum = cursor.longAt(offset);
			if (oldChecksum != getNeededChecksum()) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			throw new IOlapException(e);
		}
	}

	public Collection<Dimension> getMappedDimensions() throws IOlapException {
		throw new IOlapException("Not implemented");
	}

}
