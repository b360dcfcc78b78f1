/*
 * Stores a dimension's keys, parent-child links, attributes and metadata in B-tree files that a
 * MasterFileManager handles, and answers lookups against them. Two sets of state live side by
 * side: the published database `db` with its LRU read caches, and, during a rebuild, `buildDb`
 * with the `new*` fields. `isBuildingThread` picks between them on every lookup, so other threads
 * keep reading the old file while a rebuild runs. A rebuild runs in order: `reloadKeys` creates
 * `buildDb` and runs the key loaders, which call `addKey` and `writeAttribute`. Then
 * `prepareCommit` flushes the remaining keys and metadata, and `commit` publishes the file and
 * reopens it through `openDatabase`; `rollback` discards the build instead.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.expression.ExpressionTypeMapper;
import de.dorlevex.server.instancemanager.MasterFileManager;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.BasicLoadableDimension;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.InfinityDBHelper;
import de.dorlevex.util.collection.EmptyIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public class PersistentDimension extends BasicLoadableDimension {
  public static final String FILEEXTENSION = ".dim";
  private static final String DB_VERSION = "20090608";
  /**
   * Ids longer than this are cut to their first 512 characters in the id-to-index entries, both
   * when written in `addKey` and when looked up in `findKey`.
   */
  private static final int MAX_ID_LEN = 512;
  private static final int MAX_ATTRIBUTE_LEN = 512;
  private static final int MAX_DESCRIPTION_LEN = 512;
  /**
   * Capacity of `mostRecentUsedIds`; once it fills, the oldest unwritten new key is written to
   * `buildDb` and dropped from the build buffers.
   */
  private static final int UNCOMMITED_KEY_COUNT = 100;
  /**
   * Capacity of each read-side LRU cache below.
   */
  private static final int BUFFER_SIZE = 500;
  /**
   * Each distinct number prefixes one kind of entry in the tree; `readInfos` and the lookups find
   * entries by these prefixes in files written earlier, so the values must stay distinct and
   * unchanged.
   */
  static EntityClass PREFIX_ID = new EntityClass(0);
  static EntityClass PREFIX_PARENT_CHILD = new EntityClass(1);
  private static EntityClass PREFIX_KEY_INDEX = new EntityClass(9);
  public static EntityClass PREFIX_ATTRIBUTE = new EntityClass(13);
  public static EntityClass PREFIX_INDEX = new EntityClass(8);
  private static EntityClass PREFIX_INDENTFIER = new EntityClass(2);
  private static EntityClass PREFIX_VISIBLE = new EntityClass(3);
  private static EntityClass PREFIX_DESCRIPTION = new EntityClass(4);
  private static EntityClass PREFIX_DEFAULT_TEXTATTRIBUTE = new EntityClass(5);
  private static EntityClass PREFIX_LEVELNAMES = new EntityClass(6);
  private static EntityClass PREFIX_ATTRIBUTE_DEF = new EntityClass(7);
  private static EntityClass PREFIX_ATTRIBUTE_LEVEL = new EntityClass(16);
  private static EntityClass PREFIX_KEYCOUNT = new EntityClass(10);
  private static EntityClass PREFIX_ATTRIBUTE_COUNT = new EntityClass(11);
  private static EntityClass PREFIX_DB_VERSION = new EntityClass(12);
  private static EntityClass PREFIX_CHECKSUM = new EntityClass(14);
  /**
   * Set to true after a successful open in the constructor, an update in `reloadKeys`, or a
   * `commit`.
   */
  private boolean isLoaded = false;
  /**
   * Upper bound checked in `addKey` against the number of keys added in the current build.
   */
  private int maxSize = 0;
  protected MasterFileManager masterFileManager;
  /**
   * Published database; null while closed, in which case `getDB` throws for non-building threads.
   */
  private ControlledBTree db = null;
  /**
   * Cached on first `getRootKey` and reset whenever `openDatabase` opens a file.
   */
  private PersistentKey root = null;
  /**
   * Read-side caches, filled only by non-building threads. They are keyed by id, by index, by
   * "attribute/value" and by "attribute/keyId" (mapping back to the value). Each map is wrapped so
   * single calls are synchronized.
   */
  private Map<String, Key> idBuffer = Collections.synchronizedMap(new LRUMap(BUFFER_SIZE));
  private Map<Long, Key> indexBuffer = Collections.synchronizedMap(new LRUMap(BUFFER_SIZE));
  private Map<String, Key> attributeBuffer = Collections.synchronizedMap(new LRUMap(BUFFER_SIZE));
  private Map<String, Object> reverseAttributeBuffer = Collections.synchronizedMap(new LRUMap(
      BUFFER_SIZE));
  /**
   * Totals read from the published file by `readInfos`; the build counterparts are `newKeyCount`,
   * `newChecksum` and `newAttributeCounts`.
   */
  private int keyCount = 0;
  private long checksum = 0L;
  private Map<String, Integer> attributeCounts = new HashMap<String, Integer>();
  /**
   * Non-null from `reloadKeys` until `commit`, `rollback` or `close`; its presence is what makes
   * the building thread read build state.
   */
  private ControlledBTree buildDb = null;
  /**
   * New keys not yet written by `writeKey`, by id and by index; these two maps and
   * `mostRecentUsedIds` are kept holding the same keys.
   */
  private Map<String, PersistentKey> newIdBuffer = new HashMap<String, PersistentKey>();
  private Map<Long, PersistentKey> newIndexBuffer = new HashMap<Long, PersistentKey>();
  private PersistentKey newRoot = null;
  /**
   * Orders the unwritten new keys by recent use; its first key is the one `rememberNewKey` writes
   * out next.
   */
  private LRUMap mostRecentUsedIds = new LRUMap(UNCOMMITED_KEY_COUNT);
  private int newKeyCount = 0;
  private long newChecksum = 0L;
  private Map<String, Integer> newAttributeCounts = new HashMap<String, Integer>();

  public PersistentDimension(Model model, String name, String caption, boolean isFactDimension,
      String cronPattern, String identifier, String defaultTextAttribute, String bookmarkAttribute,
      int maxSize, boolean cacheAccessRules) throws IOlapException {
    super(model, name, caption, isFactDimension, identifier, defaultTextAttribute, bookmarkAttribute, cronPattern, cacheAccessRules);
    this.maxSize = maxSize;
    try {
      File dataFolder = ModelHelper.getDataFolder(model);
      masterFileManager = new MasterFileManager(model, dataFolder, getName(), FILEEXTENSION);
      masterFileManager.removeOlderInstances();
      // A null result means an existing instance file was opened and read; otherwise the dimension
      // stays unloaded until `reloadKeys` builds it.
      if (openDatabase(true) == null) {
        setLoaded(true);
        Log.debug("Persistent dimension '" + getName() + "' reopened");
      }
    } catch (Exception e) {
      throw IOlapException.convert(e);
    }
  }

  public void setLoaded(boolean isLoaded) {
    this.isLoaded = isLoaded;
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  public int getMaxSize() {
    return maxSize;
  }

  /**
   * Resolves both ids, brings them to the same level and returns the keys between them in order;
   * an unknown id or a branch without children yields an empty iterator.
   */
  public Iterator<Key> findKeyRange(String minId, String maxId) throws IOlapException {
    Key minKey = findKey(null, minId);
    if (minKey == null)
      return new EmptyIterator<Key>();
    Key maxKey = findKey(null, maxId);
    if (maxKey == null)
      return new EmptyIterator<Key>();
    // Lowers `minKey` through first children. For example, with `minKey` at level 1 and `maxKey`
    // at level 2, `minKey` becomes its first child at level 2.
    while (minKey.getLevel() < maxKey.getLevel()) {
      if (minKey.countChildren() == 0)
        return new EmptyIterator<Key>();
      minKey = minKey.getChildrenIterator(null).next();
    }
    // Lowers `maxKey` through the last child each time, so the range covers the whole subtree of
    // the original upper bound.
    while (maxKey.getLevel() < minKey.getLevel()) {
      if (maxKey.countChildren() == 0)
        return new EmptyIterator<Key>();
      Iterator<Key> c = maxKey.getChildrenIterator(null);
      while (c.hasNext())
        maxKey = c.next();
    }
    // Swaps the bounds when they were given in reverse order, so `KeyRangeIterator` always
    // receives the lower key first.
    if (minKey.compareTo(maxKey) > 0) {
      Key swapKey = maxKey;
      maxKey = minKey;
      minKey = swapKey;
    }
    return new KeyRangeIterator(minKey, maxKey);
  }

  public Iterator<Key> findLevel(IOlapProcess process, int level) throws IOlapException {
    // Levels at or beyond the depth have no keys, so an empty iterator is returned instead of
    // searching.
    if (level >= getDepth())
      return new ArrayList<Key>().iterator();
    Key firstChild = getFirstChild(getRootKey(), level);
    if (firstChild == null)
      throw new IOlapException("Internal Error: Unable to find first key of level " + level
          + " for dimension " + this);
    return new FindLevelIterator(firstChild);
  }

  /**
   * Depth-first search that takes children in iterator order and returns the first key whose level
   * equals `level`, or null when no key in the subtree reaches it.
   */
  private Key getFirstChild(Key key, int level) throws IOlapException {
    if (key == null)
      return null;
    if (level == key.getLevel())
      return key;
    Iterator<Key> i = key.getChildrenIterator(null);
    while (i.hasNext()) {
      Key child = getFirstChild(i.next(), level);
      if (child != null)
        return child;
    }
    return null;
  }

  /**
   * The building thread always gets `buildDb`; other threads get the published `db`. An
   * IOException from `checkDB` is only logged, and `db` is still returned.
   */
  public ControlledBTree getDB() throws IOlapException {
    if (isBuildingThread())
      return buildDb;
    if (db == null) {
      throw new IOlapException("Persistent dimension " + this + " is closed");
    }
    try {
      db.checkDB();
    } catch (IOException e) {
      Log.error(e);
    }
    return db;
  }

  private boolean isBuildingThread() {
    // Both conditions are needed: a rebuild must be running and the model must report the current
    // thread as the building one, so other threads keep using the published file during a rebuild.
    if (buildDb != null && getModel().isBuildingThread())
      return true;
    return false;
  }

  /**
   * Returns null on success and the failure otherwise, instead of throwing. With `checkInstance`
   * set, it first checks whether the stored identifier hash still matches the definition and
   * deletes the file if it does not. It then opens the file, clears the caches and reads the
   * metadata.
   */
  protected Throwable openDatabase(boolean checkInstance) {
    try {
      try {
        if (checkInstance && masterFileManager.getInstanceFile().exists()) {
          Log.debug("Comparing definition of dimension '" + getName() + "'...");
          ControlledBTree db = ControlledBTree.open(masterFileManager.getInstanceFile()
              .getAbsolutePath(), false);
          try {
            Cu c = Cu.alloc().append(PREFIX_INDENTFIER);
            int offset = c.length();
            if (db.next(c, offset)) {
              // `writeInfos` stored `getIdentifier().hashCode()`. A mismatch, or a null
              // identifier, throws into the catch below, which deletes the instance file so the
              // dimension gets rebuilt.
              int oldStructure = (int) c.longAt(offset);
              if (getIdentifier() == null || oldStructure != getIdentifier().hashCode())
                throw new IOlapError("Definition for dimension " + getName() + " has changed");
            }
          } finally {
            db.close();
          }
        }
      } catch (Throwable e) {
        Log.warn("Dimension '" + getName() + "' is corrupted ( " + e.getMessage() + " ), rebuilding");
        // `instanceFileExistsAfterDelete` reports true when the file is still there after the
        // delete attempt.
        if (masterFileManager.instanceFileExistsAfterDelete())
          Log.warn("Unable to delete instancefile of corrupted dimension");
      }
      // Reached when no file was ever built or the check above deleted it; the returned
      // IOException makes the caller treat the dimension as unloaded.
      if (!masterFileManager.getInstanceFile().exists())
        return new IOException("Instance-file does not exist");
      try {
        Log.debug("Opening persistent dimension '" + getName() + "'...");
        db = ControlledBTree.open(masterFileManager.getInstanceFile().getAbsolutePath(), false);
      } catch (IOException e) {
        throw new DimensionCorruptedException(e.getMessage());
      }
      // Cached keys belong to the previously opened file, so they are dropped before anything is
      // read from the new one.
      root = null;
      idBuffer.clear();
      indexBuffer.clear();
      attributeBuffer.clear();
      reverseAttributeBuffer.clear();
      // Throws on a version mismatch or on a missing key count or checksum, which lands in the
      // catch below and closes the half-opened database.
      readInfos();
      // Ensure root-key is loaded
      getRootKey();
      return null;
    } catch (Exception e) {
      // Leaves `db` null after a failed open, so later `getDB` calls report the dimension as
      // closed instead of using a partly read file.
      if (db != null) {
        try {
          db.close();
        } catch (Throwable e2) {
          Log.error(e2);
        }
        db = null;
      }
      Log.warn("Dimension '" + getName() + "' is corrupted (" + e.getMessage() + "), rebuilding");
      return e;
    }
  }

  public Key getRootKey() throws IOlapException {
    if (isBuildingThread())
      return newRoot;
    // The root is looked up by index 0, the index `addKey` gives to the first key added in a
    // build.
    if (root == null)
      root = (PersistentKey) findKey(0L);
    return root;
  }

  public void reloadKeys(IOlapProcess process) throws IOlapException {
    long start = System.currentTimeMillis();
    try {
      // Only one rebuild may run at a time, since `buildDb` and the `new*` fields are shared by
      // the whole dimension.
      if (buildDb != null) {
        throw new IOlapException("Dimension " + getName() + " is already rebuilding");
      }
      // When the lock is obtained and another process has published a newer instance, that
      // instance is adopted through `update` instead of building again; `checkForNewerInstance` is
      // only called when `waitForLock` returned true.
      if (masterFileManager.waitForLock(process) && masterFileManager.checkForNewerInstance()) {
        update(process);
        setLoaded(true);
        return;
      }
      Log.push(Log.debug("Building dimension '" + getName() + "'"));
      try {
        Log.debug("Creating database");
        setSynchronizing(true);
        // Resets all build state before loaders start, because `addKey` numbers keys from
        // `newKeyCount` and XORs into `newChecksum`.
        newKeyCount = 0;
        newChecksum = 0L;
        newAttributeCounts.clear();
        newIdBuffer.clear();
        newIndexBuffer.clear();
        mostRecentUsedIds.clear();
        newRoot = null;
        masterFileManager.deleteBuildFile();
        buildDb = ControlledBTree.createWithLargeBuffer(masterFileManager.getBuildFile()
            .getAbsolutePath());
        Log.push(Log.debug("Reloading keys"));
        try {
          for (KeyLoader keyLoader : getKeyLoaders()) {
            // Checking before each loader lets an interrupted process stop between loaders; the
            // exception reaches the outer catch, which logs the failed build event.
            process.checkInterrupt();
            keyLoader.load(process);
            keyLoader.check();
          }
          addMissingLevelNames();
        } finally {
          Log.pop();
        }
        long duration = System.currentTimeMillis() - start;
        Log.debug("Dimension '" + getName() + "' reloaded ( " + (double) duration / (double) 1000
            + "s )");
        // The build file is closed and reopened, and `buildDb` stays set, so `prepareCommit` and
        // `commit` still treat the dimension as built but not yet published.
        buildDb.close();
        buildDb = ControlledBTree.open(masterFileManager.getBuildFile().getAbsolutePath(), true);
        EventLog.log(EventLog.EVENT_DIMENSION_BUILD, process.getSession(), getModel().getName(),
            null, getName(), duration);
      } finally {
        Log.pop();
      }
    } catch (Exception e) {
      // A failed build is still logged as a build event, with its duration and the exception.
      long duration = System.currentTimeMillis() - start;
      EventLog.log(EventLog.EVENT_DIMENSION_BUILD, process.getSession(), getModel().getName(),
          null, getName(), duration, e);
      throw IOlapException.convert(e);
    }
  }

  public Key findKey(IOlapProcess process, String id) throws IOlapException {
    try {
      if (id == null)
        return null;
      PersistentKey key = null;
      // The building thread consults only the unwritten new keys in memory; keys already written
      // out are found through `getDB`, which returns `buildDb` for it.
      if (isBuildingThread()) {
        if (newRoot != null && id.equals(newRoot.getId()))
          return newRoot;
        key = newIdBuffer.get(id);
        if (key != null)
          return key;
      } else {
        if (root != null && id.equals(root.getId()))
          return root;
        key = (PersistentKey) idBuffer.get(id);
        if (key != null)
          return key;
      }
      // The id-to-index entry is looked up under the same shortened id that `addKey` wrote, and
      // the key record is then loaded by index.
      Cu c = Cu.alloc().append(PREFIX_ID).append(getShortId(id));
      int offset = c.length();
      if (getDB().next(c, offset)) {
        long index = c.longAt(offset);
        key = (PersistentKey) findKey(index);
        // An id entry that points at an index with no key record means the file is inconsistent.
        if (key == null)
          throw new DimensionCorruptedException("No data for found for key " + this + ":'" + id
              + "' (index " + index + ")");
        // The read caches are filled only outside the build, so keys of an unpublished build never
        // reach readers.
        if (!isBuildingThread()) {
          idBuffer.put(key.getId(), key);
          indexBuffer.put(key.getIndex(), key);
        }
      }
      return key;
    } catch (IOException e) {
      throw IOlapException.convert(e);
    } catch (DimensionCorruptedException e) {
      throw IOlapException.convert(e);
    }
  }

  public Iterator<Key> findKeysByPattern(String pattern, String attributeName)
      throws IOlapException {
    // With no attribute given, the default text attribute is used. Unique attributes get the
    // indexed iterator, other attributes a plain attribute iterator, and with no attribute at all
    // the key ids are matched.
    if (attributeName == null)
      attributeName = getDefaultTextAttribute();
    if (attributeName != null) {
      Attribute attribute = getAttribute(attributeName);
      if (attribute == null)
        throw new IOlapError("Unknown attribute " + attributeName);
      if (attribute.isUnique())
        return new IndexedAttributePatternIterator(this, pattern, attributeName);
      return new AttributePatternIterator(this, pattern, attributeName);
    }
    return new IdPatternIterator(this, pattern);
  }

  public int countRegisterdKeys(String attributeName) throws IOlapException {
    try {
      // A null name returns the total number of keys and an unknown attribute returns 0. Both come
      // from the published file, not from a running build.
      if (attributeName == null)
        return keyCount;
      Integer count = attributeCounts.get(attributeName);
      if (count == null)
        return 0;
      return count.intValue();
    } catch (Exception e) {
      throw IOlapException.convert(e);
    }
  }

  public Key addKey(Key parent, String id, String levelName, boolean isVisible, String description)
      throws IOlapException {
    if (!isBuildingThread())
      throw new IOlapException("Internal error: addKey() called from illegal thread");
    if (id == null)
      return null;
    // Rejects ids already among the unwritten new keys or already written to `buildDb`; the
    // `findKey` lookup is skipped when the buffer already holds the id.
    Key existingKey = newIdBuffer.containsKey(id) ? null : findKey(null, id);
    if (newIdBuffer.containsKey(id) || (existingKey != null && id.equals(existingKey.getId()))) {
      throw new IOlapException("The key " + id + " already exists in the dimension " + this);
    }
    long parentIndex = -1L;
    int position = 0;
    if (parent != null) {
      parentIndex = parent.getIndex();
      // Children are numbered in the order they are added. For example, a third child of the
      // parent with index 4 gets position 2 and the entry (PREFIX_PARENT_CHILD, 4, 2, childIndex).
      position = parent.countChildren();
    }
    // Indexes run 0, 1, 2 in the order keys are added, so the first key added gets 0, the index
    // that `getRootKey` loads.
    long index = newKeyCount;
    PersistentKey key = new PersistentKey(this, id, index, parentIndex, position, isVisible,
        description);
    if (parent == null)
      newRoot = key;
    else
      ((PersistentKey) parent).addChild(key);
    // XOR keeps the checksum independent of key order; attribute values are folded in the same way
    // by `addAttributeIndex`.
    newChecksum ^= key.getChecksum();
    rememberNewKey(null, key);
    newKeyCount++;
    // The check runs after the key has been remembered and counted. With a maximum of 1000, adding
    // the 1000th key raises `newKeyCount` to 1000 and throws.
    if (newKeyCount >= getMaxSize())
      throw new IOlapException("Maximum size of dimension reached (" + getMaxSize() + " keys)");
    // Reports level + 1 for every key; for example, a key at level 2 passes 3.
    setDepth(key.getLevel() + 1);
    if (levelName != null)
      setLevelName(key.getLevel(), levelName);
    Cu c = Cu.alloc();
    try {
      String shortId = getShortId(key.getId());
      // Only the id-to-index and parent-child entries are written here; the key record itself is
      // written later by `writeKey`, when the key leaves the buffer or at `prepareCommit`.
      c.clear().append(PREFIX_ID).append(shortId).append(key.getIndex());
      buildDb.fastInsert(c);
      if (!key.isRoot()) {
        c.clear().append(PREFIX_PARENT_CHILD).append(key.getParentIndex()).append(key.getPosition())
            .append(key.getIndex());
        buildDb.fastInsert(c);
      }
      return key;
    } catch (IOException e) {
      throw IOlapException.convert(e);
    }
  }

  // Keeps recently added keys in memory; the least recently used one is written out when full
  public void rememberNewKey(IOlapProcess process, PersistentKey key) throws IOlapException {
    // A key that is already buffered is only moved to the most recently used end, so it stays in
    // memory longer and is not written yet.
    if (mostRecentUsedIds.containsKey(key.getId())) {
      mostRecentUsedIds.remove(key.getId());
      mostRecentUsedIds.put(key.getId(), key);
      return;
    }
    newIdBuffer.put(key.getId(), key);
    newIndexBuffer.put(Long.valueOf(key.getIndex()), key);
    mostRecentUsedIds.put(key.getId(), key);
    // The 100th buffered key fills the map, and the oldest one is written and removed from all
    // three buffers, leaving 99.
    if (mostRecentUsedIds.isFull()) {
      String lastId = (String) mostRecentUsedIds.firstKey();
      PersistentKey lastKey = newIdBuffer.get(lastId);
      // `newIdBuffer` and `mostRecentUsedIds` are expected to hold the same ids; a missing entry
      // means they drifted apart.
      if (lastKey == null) {
        throw new IOlapException("Internal error: Unable to write new key " + lastId
            + " to dimension " + this + " (missing key in pre-safe cache)");
      }
      Cu c = Cu.alloc();
      writeKey(process, lastKey, c);
      newIdBuffer.remove(lastId);
      newIndexBuffer.remove(Long.valueOf(lastKey.getIndex()));
      mostRecentUsedIds.remove(lastId);
    }
  }

  /**
   * Stores the key record under PREFIX_KEY_INDEX followed by the key and marks the key persistent.
   * A key written before has its old record for this index deleted first, so only one entry
   * follows this prefix and index for `findKey(long)` to read.
   */
  private void writeKey(IOlapProcess process, PersistentKey key, Cu c) throws IOlapException {
    if (!isBuildingThread())
      throw new IOlapException("Internal error: writeKey() called from illegal thread");
    try {
      if (key.isPersistent()) {
        c.clear().append(PREFIX_KEY_INDEX).append(key.getIndex());
        int offset = c.length();
        if (buildDb.fastNext(c, offset))
          buildDb.fastDelete(c);
      }
      c.clear().append(PREFIX_KEY_INDEX).append(key);
      buildDb.fastInsert(c);
      key.setPersistent();
    } catch (IOException e) {
      throw IOlapException.convert(e);
    }
  }

  public Key getParent(Key key) throws IOlapException {
    return key.getParent();
  }

  /**
   * Same order as the id lookup: root at index 0, then the in-memory buffer for the current side,
   * then the record under PREFIX_KEY_INDEX decoded by `PersistentKey.keyAt`.
   */
  public Key findKey(long index) throws IOlapException {
    try {
      PersistentKey key = null;
      if (isBuildingThread()) {
        if (newRoot != null && index == 0L)
          return newRoot;
        key = newIndexBuffer.get(Long.valueOf(index));
        if (key != null)
          return key;
      } else {
        if (root != null && index == 0L)
          return root;
        key = (PersistentKey) indexBuffer.get(Long.valueOf(index));
        if (key != null)
          return key;
      }
      Cu c = Cu.alloc().append(PREFIX_KEY_INDEX).append(index);
      int offset = c.length();
      // A missing record for an index that was asked for means the file does not match the key
      // numbering.
      if (!getDB().next(c, offset)) {
        getDB().next(c, offset);
        throw new DimensionCorruptedException("Internal error (unable to find data for persistent key "
            + index + " in dimension " + this + ")");
      }
      key = PersistentKey.keyAt(this, index, c, offset);
      if (!isBuildingThread()) {
        idBuffer.put(key.getId(), key);
        indexBuffer.put(index, key);
      }
      return key;
    } catch (IOException e) {
      throw IOlapException.convert(e);
    }
  }

  /**
   * A running build is abandoned: its file is closed, the lock is released and the build file is
   * deleted. The published database is then closed, so `getDB` throws afterwards for non-building
   * threads.
   */
  public void close() {
    idBuffer.clear();
    indexBuffer.clear();
    attributeBuffer.clear();
    if (buildDb != null) {
      try {
        buildDb.close();
      } catch (IOException e) {
        Log.error(e);
      }
      buildDb = null;
      masterFileManager.release();
      masterFileManager.deleteBuildFile();
    }
    if (db != null) {
      try {
        db.close();
      } catch (IOException e) {
        Log.error(e);
      }
      db = null;
    }
  }

  /**
   * Returns false when no rebuild is pending. Otherwise it writes every key still in the buffers,
   * writes the metadata, commits and closes the build file, and prepares publishing; `buildDb`
   * stays set so that `commit` knows there is something to publish.
   */
  public boolean prepareCommit(IOlapProcess process) throws IOlapException {
    super.prepareCommit(process);
    if (buildDb == null)
      return false;
    try {
      Cu c = Cu.alloc();
      for (Iterator i = newIdBuffer.values().iterator(); i.hasNext();) {
        writeKey(process, (PersistentKey) i.next(), c);
      }
      newIdBuffer.clear();
      newIndexBuffer.clear();
      mostRecentUsedIds.clear();
      writeInfos();
      buildDb.commit();
      buildDb.close();
      masterFileManager.preparePublish(process);
    } catch (Throwable e) {
      throw IOlapException.convert(e, "Unable to commit dimension " + getName() + " ("
          + e.getMessage() + ")");
    }
    return true;
  }

  public void commit(IOlapProcess process) throws IOlapException {
    if (buildDb == null)
      return;
    try {
      // Clearing `buildDb` first switches every thread, including the building one, to the
      // published side before the old file is closed.
      buildDb = null;
      Log.debug("Closing old dimension-database");
      if (db != null) {
        db.close();
        db = null;
      }
      reverseAttributeBuffer.clear();
      newIndexBuffer.clear();
      newIdBuffer.clear();
      mostRecentUsedIds.clear();
      masterFileManager.publish(process);
      // No identifier check is needed for a file that this build just wrote.
      Throwable e = openDatabase(false);
      if (e != null) {
        throw new IOlapException("Unable to open newly created database for dimension "
            + getName() + " ( " + e.getMessage() + " )", e);
      }
      setLoaded(true);
      Log.debug("Dimension '" + getName() + "' commited");
    } catch (Throwable e) {
      throw IOlapException.convert(e, "Unable to commit dimension " + getName() + " ("
          + e.getMessage() + ")");
    } finally {
      super.commit(process);
      masterFileManager.release();
      masterFileManager.deleteBuildFile();
    }
  }

  public long getLastRebuild() throws IOlapException {
    return masterFileManager.getInstanceTimestamp();
  }

  public void rollback(IOlapProcess process) throws IOlapException {
    try {
      // Publishing is cancelled even when no build is pending.
      masterFileManager.cancelPublish(process);
      if (buildDb == null)
        return;
      try {
        // A failing close is ignored so that the build file is still deleted and the build state
        // reset.
        buildDb.close();
      } catch (Throwable e) {
      }
      masterFileManager.deleteBuildFile();
      buildDb = null;
      newRoot = null;
      newIdBuffer.clear();
      newIndexBuffer.clear();
      mostRecentUsedIds.clear();
      newAttributeCounts.clear();
      newKeyCount = 0;
      newChecksum = 0L;
    } catch (Throwable e) {
      throw IOlapException.convert(e);
    } finally {
      masterFileManager.release();
      super.rollback(process);
    }
  }

  /**
   * Writes the metadata entries that `readInfos` reads back when the file is opened; it must run
   * while `buildDb` is open and needs a non-null identifier.
   */
  private void writeInfos() throws IOException, IOlapException {
    if (buildDb == null)
      throw new IOlapException("Internal error: Call of writeInfos() outside reloadKeys()");
    String identifier = getIdentifier();
    int identifierHash = identifier.hashCode();
    Cu c = Cu.alloc().append(PREFIX_INDENTFIER).append(identifierHash);
    buildDb.fastInsert(c);
    c.clear().append(PREFIX_VISIBLE).append(isVisible());
    buildDb.fastInsert(c);
    if (getDescription() != null) {
      String description = getDescription();
      // Descriptions are cut to `MAX_DESCRIPTION_LEN` characters before storing.
      if (description.length() > MAX_DESCRIPTION_LEN) {
        description = description.substring(0, MAX_DESCRIPTION_LEN);
      }
      c.clear().append(PREFIX_DESCRIPTION).append(description);
      buildDb.fastInsert(c);
    }
    if (getDefaultTextAttribute() != null) {
      c.clear().append(PREFIX_DEFAULT_TEXTATTRIBUTE).append(getDefaultTextAttribute());
      buildDb.fastInsert(c);
    }
    for (int n = 0; n < getDepth(); n++) {
      Level level = getLevel(n);
      String levelName = level.getName();
      // A missing level name is stored as an empty string, so it is read back as an empty string.
      if (levelName == null)
        levelName = "";
      c.clear().append(PREFIX_LEVELNAMES).append(n);
      c.append(levelName);
      buildDb.fastInsert(c);
    }
    for (Attribute attribute : getAttributes()) {
      String attributeName = attribute.getName();
      String attributeDimensionName = "";
      Dimension attributeDimension = attribute.getTargetDimension();
      if (attributeDimension != null)
        attributeDimensionName = attributeDimension.getName();
      // Field order here must match the order in which `readInfos` reads them: ordinal, name, type
      // code, target dimension name ("" for none), unique type, unique flag, visibility, then
      // description or a null entry.
      c.clear().append(PREFIX_ATTRIBUTE_DEF);
      c.append(attribute.getOrdinal());
      c.append(attributeName);
      c.append(ExpressionTypeMapper.get(attribute.getType()));
      c.append(attributeDimensionName);
      c.append(attribute.getUniqueType());
      c.append(attribute.isUnique());
      c.append(attribute.isVisible());
      if (attribute.getDescription() == null)
        c.appendNull();
      else
        c.append(attribute.getDescription());
      buildDb.fastInsert(c);
      for (int level : attribute.getLevels()) {
        c.clear().append(PREFIX_ATTRIBUTE_LEVEL).append(attributeName).append(level);
        buildDb.fastInsert(c);
      }
    }
    // The stored totals are those of this build, and they become `keyCount`, `checksum` and
    // `attributeCounts` after the reopen.
    c.clear().append(PREFIX_KEYCOUNT).append(newKeyCount);
    buildDb.fastInsert(c);
    c.clear().append(PREFIX_CHECKSUM).append(newChecksum);
    buildDb.fastInsert(c);
    for (String attributeName : newAttributeCounts.keySet()) {
      Integer count = newAttributeCounts.get(attributeName);
      c.clear().append(PREFIX_ATTRIBUTE_COUNT).append(attributeName).append(count.intValue());
      buildDb.fastInsert(c);
    }
    // `readInfos` rejects a file whose stored version differs from `DB_VERSION`, which makes the
    // dimension rebuild.
    c.clear().append(PREFIX_DB_VERSION).append(DB_VERSION);
    buildDb.fastInsert(c);
  }

  /**
   * Reads from `db` directly, not through `getDB`. IOExceptions are turned into
   * DimensionCorruptedException so that `openDatabase` treats unreadable metadata as corruption.
   */
  private void readInfos() throws IOlapException {
    try {
      Cu c = Cu.alloc().append(PREFIX_DB_VERSION);
      int offset = c.length();
      if (!db.next(c, offset))
        throw new DimensionCorruptedException("Missing database-version");
      String version = c.stringAt(offset);
      if (!version.equals(DB_VERSION)) {
        throw new DimensionCorruptedException("Deprecated database-version '" + version + "'");
      }
      c.clear().append(PREFIX_VISIBLE);
      if (db.next(c, c.length()))
        setVisible(c.booleanAt(c.skipEntityClass(0)));
      c.clear().append(PREFIX_DESCRIPTION);
      if (db.next(c, c.length())) {
        setDescription(c.stringAt(c.skipEntityClass(0)));
      }
      c.clear().append(PREFIX_DEFAULT_TEXTATTRIBUTE);
      if (db.next(c, c.length())) {
        setDefaultTextAttribute(c.stringAt(c.skipEntityClass(0)));
      }
      // Level names are read from level 0 upward and stop at the first missing level; `writeInfos`
      // writes every level below the depth, so the levels it wrote come back without gaps.
      for (int level = 0; level < Integer.MAX_VALUE; level++) {
        c.clear().append(PREFIX_LEVELNAMES).append(level);
        offset = c.length();
        if (!db.next(c, offset))
          break;
        String levelName = c.stringAt(offset);
        offset = c.skipString(offset);
        setLevelName(level, levelName);
      }
      c.clear().append(PREFIX_ATTRIBUTE_DEF);
      offset = c.length();
      while (db.next(c, offset)) {
        int attrOffset = offset;
        attrOffset = c.skipLong(attrOffset);
        String name = c.stringAt(attrOffset);
        attrOffset = c.skipString(attrOffset);
        ExpressionType type = ExpressionTypeMapper.get((int) c.longAt(attrOffset));
        attrOffset = c.skipLong(attrOffset);
        String dimensionName = c.stringAt(attrOffset);
        // An empty target dimension name is turned back into null, mirroring `writeInfos`.
        if (dimensionName.length() == 0)
          dimensionName = null;
        attrOffset = c.skipString(attrOffset);
        long uniqueType = c.longAt(attrOffset);
        attrOffset = c.skipLong(attrOffset);
        boolean unique = c.booleanAt(attrOffset);
        attrOffset = c.skipBoolean(attrOffset);
        boolean isVisible = c.booleanAt(attrOffset);
        attrOffset = c.skipBoolean(attrOffset);
        String description = null;
        // 22 is the cursor's type code for a null entry
        if (c.typeAt(attrOffset) != Cu.TYPE_NULL) {
          description = c.stringAt(attrOffset);
          attrOffset = c.skipString(attrOffset);
        } else
          attrOffset = c.skipNull(attrOffset);
        addAttribute(name, type, dimensionName, false, (int) uniqueType, isVisible, description);
        // The unique flag is restored in a separate call after `addAttribute`.
        setAttributeUnique(name, unique);
        Cu levelCursor = Cu.alloc().append(PREFIX_ATTRIBUTE_LEVEL).append(name);
        int levelOffset = levelCursor.length();
        // Restores each level the attribute was written at, from the PREFIX_ATTRIBUTE_LEVEL
        // entries under this attribute's name.
        while (db.next(levelCursor, levelOffset)) {
          long attributeLevel = levelCursor.longAt(levelOffset);
          addAttributeLevel(name, (int) attributeLevel);
        }
      }
      c = c.clear().append(PREFIX_KEYCOUNT);
      offset = c.length();
      // The key count and checksum must be present; attribute counts are optional and default to
      // absent.
      if (!db.next(c, offset))
        throw new DimensionCorruptedException("Missing keycount in persistent dimension");
      keyCount = (int) c.longAt(offset);
      c = c.clear().append(PREFIX_CHECKSUM);
      offset = c.length();
      if (!db.next(c, offset))
        throw new DimensionCorruptedException("Missing checksum in persistent dimension");
      checksum = c.longAt(offset);
      c = c.clear().append(PREFIX_ATTRIBUTE_COUNT);
      offset = c.length();
      while (db.next(c, offset)) {
        String attributeName = c.stringAt(offset);
        int count = (int) c.longAt(c.skipString(offset));
        attributeCounts.put(attributeName, Integer.valueOf(count));
      }
    } catch (IOException e) {
      throw new DimensionCorruptedException(e.getMessage(), e);
    }
  }

  /**
   * Maintains the value-to-key index of a unique attribute. Values are upper-cased before
   * encoding, so "abc" and "ABC" share one entry. A value already linked to another key either
   * marks an auto-unique attribute as non-unique or raises an error.
   */
  public void addAttributeIndex(Cu c, String attributeName, Object value, PersistentKey key)
      throws IOlapException {
    if (!isBuildingThread())
      throw new IOlapException("Internal error: addAttributeIndex() called from illegal thread");
    if (buildDb == null) {
      throw new IOlapException(
          "Internal error: addAttributeIndex() called outside rebuild (missing db connection)");
    }
    // Null values, null keys and keys without an id are skipped without any index entry or count.
    if (value == null || key == null)
      return;
    if (key.getId() == null) {
      return;
    }
    String stringValue = value.toString();
    try {
      c.clear().append(PREFIX_INDEX).append(getAttribute(attributeName).getOrdinal());
      if (stringValue != null)
        stringValue = stringValue.toUpperCase();
      InfinityDBHelper.encodeValue(stringValue, c);
      int offset = c.length();
      if (buildDb.fastNext(c, offset)) {
        long oldIndex = c.longAt(offset);
        // The same value written again for the same key is accepted without counting it twice.
        if (oldIndex == key.getIndex())
          return;
        Attribute attribute = getAttribute(attributeName);
        // An attribute whose unique type is `UNIQUE_AUTO` stops being unique at the first
        // duplicate value, instead of failing the build.
        if (attribute.getUniqueType() == Dimension.UNIQUE_AUTO) {
          setAttributeUnique(attributeName, false);
          return;
        }
        Key oldKey = findKey(oldIndex);
        throw new IOlapError("Index-constraint violation in '" + attributeName + "' ( the value '"
            + value + "' should be linked to '" + key.getId() + "', is already linked to '"
            + oldKey.getId() + "' )");
      }
      // `c` is cut back to the prefix and encoded value before the key index is appended.
      c.setLength(offset);
      c.append(key.getIndex());
      buildDb.fastInsert(c);
      Integer attributeCount = newAttributeCounts.get(attributeName);
      if (attributeCount == null)
        attributeCount = new Integer(0);
      attributeCount = new Integer(attributeCount.intValue() + 1);
      newAttributeCounts.put(attributeName, attributeCount);
      // For example, key index 35 gives shift 2, so with value hash h the term is (h << 2) | h,
      // computed in int and then XORed into `newChecksum`.
      int shift = (int) (key.getIndex() % 33L);
      long valueChecksum = value.hashCode() << shift | value.hashCode();
      newChecksum ^= valueChecksum;
      addAttributeLevel(attributeName, key.getLevel());
    } catch (Exception e) {
      throw IOlapException.convert(e);
    }
  }

  /**
   * Searches are case-insensitive through the same upper-casing as `addAttributeIndex`. Only
   * unique attributes can be searched, and a value that is not found returns null without being
   * cached.
   */
  public Key findByAttribute(String attributeName, Object value) throws IOlapException {
    try {
      if (attributeName == null || value == null)
        return null;
      String indexKey = attributeName + "/" + value;
      Key key = null;
      // The cache key keeps the value's original case, so "abc" and "ABC" become separate cache
      // entries that resolve to the same key.
      if (!isBuildingThread())
        key = attributeBuffer.get(indexKey);
      if (key == null) {
        Attribute attribute = getAttribute(attributeName);
        if (!attribute.isUnique())
          throw new IOlapException("Unable to search the non-unique attribute '" + attributeName
              + "' of the dimension '" + getName() + "'");
        Cu cu = Cu.alloc().append(PREFIX_INDEX).append(getAttribute(attributeName).getOrdinal());
        InfinityDBHelper.encodeValue(value.toString().toUpperCase(), cu);
        int offset = cu.length();
        if (getDB().next(cu, offset)) {
          long index = cu.longAt(offset);
          key = findKey(index);
          if (!isBuildingThread()) {
            // Also records the reverse mapping, so `readAttribute` for this key and attribute can
            // answer from memory.
            attributeBuffer.put(indexKey, key);
            reverseAttributeBuffer.put(attributeName + "/" + key.getId(), value);
          }
        }
      }
      return key;
    } catch (Exception e) {
      throw IOlapException.convert(e);
    }
  }

  public void delete() throws IOlapException {
    try {
      // Deleting during a rebuild is refused, because the build still owns its files and the lock.
      if (buildDb != null)
        throw new IOlapException("Unable to delete dimension while building");
      if (db != null) {
        db.close();
        db = null;
      }
      masterFileManager.deleteInstanceFile();
    } catch (IOException e) {
      throw IOlapException.convert(e);
    }
  }

  /**
   * For example, a 600-character id is shortened to its first 512 characters; ids of 512
   * characters or fewer are returned unchanged.
   */
  private String getShortId(String id) {
    if (id.length() <= MAX_ID_LEN)
      return id;
    return id.substring(0, MAX_ID_LEN);
  }

  public void writeAttribute(PersistentKey key, String name, Object value, IOlapProcess process)
      throws IOlapException {
    // Outside the build, a caller that passes a process first triggers a full `reloadKeys`; the
    // build must then still be running on this thread for the write below.
    if (!isBuildingThread()) {
      if (process == null)
        throw new IOlapException("Internal error: writeAttribute() called from illegal thread");
      Log.debug("Adding external links to dimension " + getName()
          + " ( dimension has to be rebuild before )");
      reloadKeys(process);
    }
    if (buildDb == null) {
      throw new IOlapException(
          "Internal error: writeAttribute() called outside rebuild (missing db connection)");
    }
    if (key == null || name == null || value == null)
      return;
    Cu cu = Cu.alloc();
    try {
      // String values are cut to `MAX_ATTRIBUTE_LEN` characters, and that shortened value is also
      // what the unique index receives.
      if ((value instanceof String)) {
        String stringValue = (String) value;
        if (stringValue.length() > MAX_ATTRIBUTE_LEN)
          value = stringValue.substring(0, MAX_ATTRIBUTE_LEN);
      }
      Attribute attribute = getAttribute(name);
      // Entry layout: PREFIX_ATTRIBUTE, attribute ordinal, key index, then the encoded value; for
      // unique attributes the same `cu` is cleared and reused by `addAttributeIndex`.
      cu.append(PREFIX_ATTRIBUTE).append(attribute.getOrdinal()).append(key.getIndex());
      InfinityDBHelper.encodeValue(value, cu);
      buildDb.fastInsert(cu);
      if (attribute.isUnique())
        addAttributeIndex(cu, name, value, key);
      key.addAttributeName(name);
      addAttributeLevel(name, key.getLevel());
    } catch (Throwable e) {
      throw IOlapException.convert(e);
    }
  }

  public Iterator<Object> readAttribute(PersistentKey key, String name) throws IOlapException {
    // A value cached by `findByAttribute` is returned as a single-element iterator; otherwise the
    // values are read through `KeyAttributesIterator`.
    Object index = reverseAttributeBuffer.get(name + "/" + key.getId());
    if (index != null) {
      List<Object> result = new ArrayList<Object>();
      result.add(index);
      return result.iterator();
    }
    return new KeyAttributesIterator(this, key, name);
  }

  public File getDatabaseFile() {
    return masterFileManager.getInstanceFile();
  }

  public boolean synchronize(IOlapProcess process) throws IOlapException {
    // When another process has published a newer file, this dimension switches to it and returns
    // false instead of running the base synchronization.
    if (masterFileManager.checkForNewerInstance()) {
      update(process);
      return false;
    }
    return super.synchronize(process);
  }

  /**
   * Reopens onto a newer published instance under the lock. `close` drops the caches and handles
   * before `openDatabase(true)` checks the identifier and reads the metadata, and older instance
   * files are removed only after a successful reopen. The lock is released in every case.
   */
  private void update(IOlapProcess process) throws IOlapException {
    try {
      masterFileManager.waitForLock(process);
      if (masterFileManager.update()) {
        close();
        Throwable e = openDatabase(true);
        if (e != null)
          throw new IOlapException("Unable to update dimension " + getName() + " ( "
              + e.getMessage() + " )", e);
        masterFileManager.removeOlderInstances();
      }
    } finally {
      masterFileManager.release();
    }
  }

  public long getChecksum() {
    // The building thread sees the running checksum of its build; others see the one stored in the
    // published file.
    if (isBuildingThread())
      return newChecksum;
    return checksum;
  }
}
