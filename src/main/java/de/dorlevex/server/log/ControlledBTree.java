/*
 * Wraps a BTree so that file-backed trees left idle for more than 15 minutes can be closed and
 * then reopened on their next use without callers noticing. Instances register in a static list
 * when built and leave it on close(), and suspendUnusedDatabases and dumpDatabases walk that list.
 * Every delegating method first calls checkDB, which records the time of use and reopens a
 * suspended tree from its path. The static settings are read when an instance is built and again
 * on each reopen, so they should be set before databases are created.
 */
package de.dorlevex.server.log;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.btree.cursor.Cu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ControlledBTree implements BTree {

	/**
	 * 15 * 60 * 1000 = 900000 ms of idle time before a tree may be suspended.
	 */
	private static final long SUSPEND_AGE = 15*60*1000;

	/**
	 * Registry of live instances; iterations copy it first so concurrent opens and closes do not
	 * disturb them.
	 */
	private static List<ControlledBTree> openDBs = Collections.synchronizedList(new ArrayList<ControlledBTree>());

	private static int readBufferSize = 128;
	private static int buildBufferSize = 1024;
	private static int nodeSize = 4096;
	private static int readMode = BTreeFactory.MODE_FILE;
	private static int buildMode = BTreeFactory.MODE_FILE;
	private static int compression = 0;
	private static double overload = 1.0f;
	
	public static void setReadBufferSize(int size) {
		readBufferSize = size;
	}

	public static void setBuildBufferSize(int size) {
		buildBufferSize = size;
	}
	
	public static void setNodeSize(int size) {
		nodeSize = size;
	}
	
	public static void setMode(int readMode, int buildMode) {
		ControlledBTree.readMode = readMode;
		ControlledBTree.buildMode = buildMode;
	}

	public static void setCompression(int compression) {
		ControlledBTree.compression = compression;
	}

	public static void setOverload(double overload) {
		ControlledBTree.overload = overload;
	}

	/**
	 * Null only after close(); a suspended instance keeps a closed, non-null tree here.
	 */
	private BTree db;
	/**
	 * Null for in-memory trees, which therefore can never be suspended, because they could not be
	 * reopened.
	 */
	private String path;
	private boolean writeable;
	/**
	 * bufferSize and mode are kept so that checkDB reopens the tree with the same settings it was
	 * created with.
	 */
	private int bufferSize;
	private int mode;
	private long lastUsage;
	private boolean suspendable = true;
	
	private ControlledBTree(String dbPath, boolean create, boolean writeable, int bufferSize, int mode) throws IOException {
		this.path = dbPath;
		this.writeable = writeable;
		this.bufferSize = bufferSize;
		this.lastUsage = System.currentTimeMillis();
		this.mode = mode;
		// Alten Controller rausholen (falls noch aktiv)
		if (dbPath != null) {
			ControlledBTree oldDB = null;
			List<ControlledBTree> copy = new ArrayList<ControlledBTree>(openDBs);
			for (ControlledBTree db : copy) {
				if ((db != null) && (db.path != null) && db.path.equals(dbPath)) {
					oldDB = db;
					break;
				}
			}
			// A second open of the same path is only logged; the open still goes ahead and both
			// instances stay registered.
			if (oldDB != null) {
				try {
					throw new IOException("The database-file " + dbPath + " is already open");
				} catch (Throwable e) {
					Log.error(e);
				}
			}
		}
		// Datenbank öffnen
		if (dbPath == null) {
			// Without a path the tree is always built in memory, whatever mode was passed.
			this.db = BTreeFactory.create(null, nodeSize, bufferSize, BTreeFactory.MODE_MEMORY, compression, overload);
		} else if (create) {
			this.db = BTreeFactory.create(dbPath, nodeSize, bufferSize, mode, compression, overload);
		} else {
			this.db = BTreeFactory.open(dbPath, writeable, bufferSize, mode, compression, overload);
		}
		String name = (dbPath == null) ? "[MEM]" : dbPath;
		Log.trace("Database " + name + " opened (" + (writeable ? "write" : "read") + ") by " + Thread.currentThread());
		openDBs.add(this);
	}
	
	public static ControlledBTree open(String dbPath, boolean write) throws IOException {
		// Uses the read buffer size and read mode.
		return new ControlledBTree(dbPath, false, write, readBufferSize, readMode);
	}

	public static ControlledBTree create(String dbPath) throws IOException {
		// Uses the build mode but the small read buffer; createWithLargeBuffer differs only in
		// taking buildBufferSize.
		return new ControlledBTree(dbPath, true, true, readBufferSize, buildMode);
	}

	public static ControlledBTree createInMemory() throws IOException {
		return new ControlledBTree(null, true, true, readBufferSize, BTreeFactory.MODE_MEMORY);
	}

	public static ControlledBTree createWithLargeBuffer(String dbPath) throws IOException {
		return new ControlledBTree(dbPath, true, true, buildBufferSize, buildMode);
	}

	/**
	 * Returns the inner tree after a possible reopen; a caller keeping that reference may later
	 * find it closed by checkSuspend.
	 */
	public BTree getDb() throws IOException {
		checkDB();
		return db;
	}

	/**
	 * Reports true only after close(); a suspended instance answers false.
	 */
	public boolean isClosed() {
		if (db == null) {
			return true;
		}
		return false;
	}

	/**
	 * Can be called repeatedly; the instance is removed from the registry even if it was already
	 * closed.
	 */
	public void close() throws IOException {
		if (db != null) {
			if (!db.isClosed()) {
				db.close();
			}
			db = null;
			Log.trace("Database " + path + " closed by " + Thread.currentThread());
		}
		openDBs.remove(this);
	}

	public boolean next(Cu cu, int offset) throws IOException {
		checkDB();
		return db.next(cu, offset);
	}

	public boolean fastNext(Cu cu, int offset) throws IOException {
		checkDB();
		return db.fastNext(cu, offset);
	}

	public boolean bulkNext(Cu cu, int offset) throws IOException {
		checkDB();
		return db.next(cu, offset);
	}

	public boolean next(Cu key) throws IOException {
		checkDB();
		return db.next(key);
	}

	public void insert(Cu cu) throws IOException {
		checkDB();
		db.insert(cu);
	}

	public void fastInsert(Cu cu) throws IOException {
		checkDB();
		db.fastInsert(cu);
	}

	public boolean update(Cu cu, int offset) throws IOException {
		checkDB();
		return db.update(cu, offset);
	}

	public boolean fastUpdate(Cu cu, int offset) throws IOException {
		checkDB();
		return db.fastUpdate(cu, offset);
	}

	public void delete(Cu cu) throws IOException {
		checkDB();
		db.delete(cu);
	}

	public void fastDelete(Cu cu) throws IOException {
		checkDB();
		db.fastDelete(cu);
	}

	public boolean exists(Cu cu) throws IOException {
		checkDB();
		return db.exists(cu);
	}

	public boolean fastExists(Cu cu) throws IOException {
		checkDB();
		return db.fastExists(cu);
	}

	public void commit() throws IOException {
		checkDB();
		db.commit();
	}

	/**
	 * Synchronized together with checkSuspend, so a tree cannot be suspended while it is being
	 * reopened. Reopening uses open rather than create, so the existing file is kept, with the
	 * instance's writeable flag.
	 */
	public synchronized void checkDB() throws IOException {
		if (db == null) {
			throw new IOException("Database " + path + " is already closed");
		} else {
			lastUsage = System.currentTimeMillis();
			if (db.isClosed()) {
				Log.trace("Reopening " + path);
				db = BTreeFactory.open(path, writeable, bufferSize, mode, compression, overload);
			}
		}
	}

	public synchronized void checkSuspend() throws IOException {
		if (!suspendable || (db == null) || (path == null)) {
			return;
		}
		// Example: lastUsage 0 and now 900001 give a threshold of 1, and 0 < 1 suspends the tree;
		// at now 900000 the threshold is 0 and the tree stays open.
		long gSuspndTime = System.currentTimeMillis() - SUSPEND_AGE;
		if (lastUsage < gSuspndTime) {
			if (!db.isClosed()) {
				Log.trace("Suspending datbase " + path);
				db.close();
			}
		}
	}

	/**
	 * Each instance's IOException is logged and the loop goes on to the next one.
	 */
	public static void suspendUnusedDatabases() {
		try {
			List<ControlledBTree> copy = new ArrayList<ControlledBTree>(openDBs);
			for (ControlledBTree db : copy) {
				try {
					db.checkSuspend();
				} catch (IOException e) {
					Log.error(e);
				}
			}
		} catch (Throwable e) {
			Log.error(e);
		}
	}

	public static String[] dumpDatabases() {
		List<String> dumps = new ArrayList<String>();
		List<ControlledBTree> copy = new ArrayList<ControlledBTree>(openDBs);
		for (ControlledBTree db : copy) {
			dumps.add(db.toString());
		}
		return dumps.toArray(new String[0]);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(path);
		buffer.append(" [");
		// closed means close() was called; suspended means the inner tree was closed by
		// checkSuspend and will be reopened on next use.
		if (db == null) {
			buffer.append("closed");
		} else if (db.isClosed()) {
			buffer.append("suspended");
		} else {
			buffer.append("open");
		}
		buffer.append("]");
		return buffer.toString();
	}

	public String getPath() {
		return path;
	}

	public boolean prev(Cu cu, int offset) throws IOException {
		checkDB();
		return db.prev(cu, offset);
	}

	public void setSuspenable(boolean b) {
		this.suspendable = b;
	}

	public Iterator<Cu> iterator(Cu c, int o) throws IOException {
		checkDB();
		return db.iterator(c, o);
	}

	public boolean first(Cu key) throws IOException {
		checkDB();
		return db.first(key);
	}

	public boolean first(Cu key, int length) throws IOException {
		checkDB();
		return db.first(key, length);
	}

	public boolean last(Cu key, int length) throws IOException {
		checkDB();
		return db.last(key, length);
	}

	public boolean last(Cu key) throws IOException {
		checkDB();
		return db.last(key);
	}

	public boolean prev(Cu key) throws IOException {
		checkDB();
		return db.prev(key);
	}

	public int size() throws IOException {
		checkDB();
		return db.size();
	}

	public boolean check() throws IOException {
		checkDB();
		return db.check();
	}

	public void deleteAll(Cu c) throws IOException {
		checkDB();
		db.deleteAll(c);
	}

	public void clear() throws IOException {
		checkDB();
		db.clear();
	}

	public long getFileSize() throws IOException {
		checkDB();
		return db.getFileSize();
	}
	
}
