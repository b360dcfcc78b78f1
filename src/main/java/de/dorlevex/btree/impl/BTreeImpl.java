/*
 * A B-tree over Cu keys that leaves node storage to a PersistenceManager chosen by mode: plain
 * file, memory-mapped file, or memory. Each public operation takes the read or write side of one
 * ReentrantReadWriteLock and delegates to a fast* method. The fast* methods take no lock, so
 * update and deleteAll can chain them while already holding the write lock. Every fast* method
 * ends, in a finally, by asking the manager to write back and evict surplus cached nodes. Writes
 * flag the store uncommitted first, and commit and close push changes through the manager.
 */
package de.dorlevex.btree.impl;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.btree.cursor.Cu;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BTreeImpl implements BTree {
    /**
     * Static, so every BTreeImpl shares one instance and each constructor replaces it; createRoot
     * uses it as the upper separator of a new root.
     */
    private static Cu maxSplitKey;
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private File file;
    private PersistenceManager persistenceManager;

    public BTreeImpl(String fileName, boolean writeable, int maxSize,
            int cacheSize, int mode, int compression, double overload) throws IOException {
        // A single byte set to 0xff.
        byte[] maxSplitKeyData = new byte[1];
        Arrays.fill(maxSplitKeyData, (byte) 0xff);
        maxSplitKey = Cu.wrap(maxSplitKeyData);
        try {
            switch (mode) {
            case BTreeFactory.MODE_FILE: // file
                file = new File(fileName);
                persistenceManager = new FilePersistenceManager(this, file, writeable,
                        maxSize, cacheSize, compression, overload);
                break;
            case BTreeFactory.MODE_MAPPED: // memory-mapped file
                file = new File(fileName);
                persistenceManager = new MappedFilePersistenceManager(this, file,
                        writeable, maxSize, cacheSize, compression, overload);
                break;
            case BTreeFactory.MODE_MEMORY: // memory
                persistenceManager = new MemoryPersitenceManager(this, maxSize);
                break;
            default:
                throw new IOException("Unknown BTree mode " + mode);
            }
            // A new store starts with an empty leaf, created with data buffers and registered as
            // root.
            if (persistenceManager.isNew()) {
                // create
                Node rootNode = persistenceManager.create(true, true);
                persistenceManager.setRoot(rootNode.number);
            } else {
            	persistenceManager.isComitted();
            }
        } catch (Throwable t) {
            if (persistenceManager != null) {
                persistenceManager.close();
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                throw new IOException("Unable to open database-file ("
                        + t.getMessage() + ")");
            }
        }
    }

    public int size() {
        return persistenceManager.getSize();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public void insert(Cu key) throws IOException {
        // Writability is checked before locking, so a read-only tree throws without waiting for
        // the lock.
        checkWriteable();
        lock.writeLock().lock();
        try {
        	fastInsert(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Inserts without locking. When root.insert reports that the root must split, treeSplit yields
     * the new sibling and a new root is built over both halves. Cache eviction runs even if the
     * insert throws.
     */
    public void fastInsert(Cu key) throws IOException {
    	try {
			// setUncomitted rewrites the index only when the committed flag actually flips, so
			// repeated inserts do not rewrite it.
			persistenceManager.setUncomitted();
			Node root = getRoot();
			if (!root.insert(key))
				return; // root needs no split
			Node newNode = root.treeSplit();
			createRoot(newNode, root);
    	} finally {
    		persistenceManager.removeCacheOverload();
    	}
    }

    /**
     * Builds a non-leaf root with two entries. Slot 0 holds the original's first leaf key and
     * points at the split-off sibling. Slot 1 holds the 0xff key and points at the original. The
     * new root's number is returned.
     */
    public int createRoot(Node sibling, Node original) throws IOException {
        NonLeaf newRoot = (NonLeaf) persistenceManager.create(false, true);
        newRoot.setKey(0, original.getFirstLeafKey(), sibling);
        newRoot.setKey(1, maxSplitKey, original);
        int root = newRoot.number;
        persistenceManager.setRoot(root);
        persistenceManager.setUncomitted();
        return root;
    }

    public boolean update(Cu key, int offset) throws IOException {
        checkWriteable();
        lock.writeLock().lock();
        try {
        	return fastUpdate(key, offset);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes the entry equal to a search cursor built from key's data and offset, and then each
     * following entry that fastNext accepts over offset bytes. Only if at least one entry was
     * removed is key inserted, so a key with no existing match returns false and adds nothing.
     */
    public boolean fastUpdate(Cu key, int offset) throws IOException {
    	try {
	        Cu search = new Cu(key.data, 0, offset);
	        boolean found = false;
	        // delete all first
	        if (fastExists(search)) {
	            fastDelete(search);
	            found = true;
	        }
	        // fastNext writes each hit into search, so every pass continues from the key just
	        // deleted.
	        while (fastNext(search, offset)) {
	            fastDelete(search);
	            found = true;
	        }
	        if (found) {
	            fastInsert(key);
	        }
	        return found;
    	} finally {
    		persistenceManager.removeCacheOverload();
    	}
    }

    public void delete(Cu key) throws IOException {
        checkWriteable();
        lock.writeLock().lock();
        try {
        	fastDelete(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void fastDelete(Cu key) throws IOException {
    	try {
			persistenceManager.setUncomitted();
			Node rootNode = getRoot();
			rootNode.delete(key);
	        // If the delete empties the root, a fresh empty leaf becomes the root.
	        if (rootNode.recordCount == 0) {
	            rootNode = persistenceManager.create(true, true);
	            persistenceManager.setRoot(rootNode.number);
	        }
    	} finally {
    		persistenceManager.removeCacheOverload();
    	}
    }

    public void deleteAll(Cu c) throws IOException {
        checkWriteable();
        lock.writeLock().lock();
        try {
            // The length is captured first because fastNext copies each found key into c, and the
            // prefix test must keep using the original length.
            int len = c.len;
            if (fastExists(c)) {
                fastDelete(c);
            }
            while (fastNext(c, len)) {
                fastDelete(c);
            }
        } finally {
        	lock.writeLock().unlock();
        }
    }

    private void checkWriteable() throws IOException {
        if (!persistenceManager.isWritable()) {
            throw new IOException("Database is not writeable");
        }
    }

    public boolean exists(Cu key) throws IOException {
    	lock.readLock().lock();
    	try {
        	return fastExists(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Read-only lookup, yet it still runs cache eviction, which may write changed nodes.
     */
    public boolean fastExists(Cu key) throws IOException {
    	try {
	        Node rootNode = getRoot();
	        return rootNode.exists(key);
    	} finally {
    		persistenceManager.removeCacheOverload();
    	}   	
    }

    public boolean next(Cu key) throws IOException {
        return next(key, 0);
    }

    public boolean next(Cu key, int len) throws IOException {
    	lock.readLock().lock();
    	try {
    		return fastNext(key, len);
    	} finally {
        	lock.readLock().unlock();
    	}
    }
    
    /**
     * Asks the root for the key after the given one. A null result, or one that fails
     * next.startsWith(key, len), returns false and leaves key untouched. On success the found key
     * is copied into key.
     */
    public boolean fastNext(Cu key, int len) throws IOException {
    	try {
	        Node node = persistenceManager.read(persistenceManager.getRoot());
	        Cu next = node.next(key);
	        if (next == null) {
	            return false;
	        }
	        if (next.startsWith(key, len)) {
	            key.set(next);
	            return true;
	        } else {
	            return false;
	        }
    	} finally {
    		persistenceManager.removeCacheOverload();
    	}        
    }

    public boolean prev(Cu key) throws IOException {
    	return prev(key, 0);
    }

    public boolean prev(Cu key, int len) throws IOException {
    	lock.readLock().lock();
    	try {
    		return fastPrev(key, len);
    	} finally {
        	lock.readLock().unlock();
    	}
    }

    /**
     * Mirror of fastNext, using the root's prev lookup.
     */
    public boolean fastPrev(Cu key, int len) throws IOException {
    	try {
	        Node rootNode = getRoot();
	        Cu prev = rootNode.prev(key);
	        if (prev == null)
	            return false;
	        if (prev.startsWith(key, len)) {
	            key.set(prev);
	            return true;
	        } else {
	            return false;
	        }
    	} finally {
    		persistenceManager.removeCacheOverload();
    	}
    }

    public boolean first(Cu c) throws IOException {
        return first(c, 0);
    }

    /**
     * first and last have no fast variant; they inline the same lookup, prefix test and eviction
     * inside the read lock.
     */
    public boolean first(Cu c, int len) throws IOException {
    	lock.readLock().lock();
    	try {
	    	try {
		        Node rootNode = getRoot();
		        Cu next = rootNode.first(c);
		        if (next == null) return false;
		        if (next.startsWith(c, len)) {
		            c.set(next);
		            return true;
		        } else {
		            return false;
		        }
	    	} finally {
	    		persistenceManager.removeCacheOverload();
	    	}   	
        } finally {
        	lock.readLock().unlock();
        }
    }

    public boolean last(Cu key) throws IOException {
        return last(key, 0);
    }

    public boolean last(Cu c, int len) throws IOException {
    	lock.readLock().lock();
    	try {
	    	try {
		        Node rootNode = getRoot();
		        Cu last = rootNode.last(c);
		        if (last == null) return false;
		        if (last.startsWith(c, len)) {
		            c.set(last);
		            return true;
		        } else {
		            return false;
		        }
	    	} finally {
	    		persistenceManager.removeCacheOverload();
	    	}
    	} finally {
        	lock.readLock().unlock();
    	}
    }

    /**
     * A read-only tree returns silently. The closed check runs before locking, so committing a
     * closed store throws at once.
     */
    public void commit() throws IOException {
        if (!persistenceManager.isWritable()) {
            return;
        }
        if (persistenceManager.isClosed()) {
            throw new IOException("Unable to commit database (already closed)");
        }
        lock.writeLock().lock();
        try {
            persistenceManager.commit();
        } finally {
        	lock.writeLock().unlock();
        }
    }

    /**
     * A writable tree is committed before the manager closes, so pending node changes reach
     * storage. Closing twice throws.
     */
    public void close() throws IOException {
        if (isClosed()) {
            throw new IOException("Unable to close database (already closed)");
        }
        try {
            lock.writeLock().lock();
            if (persistenceManager.isWritable()) {
            	persistenceManager.commit();
            }
            persistenceManager.close();
        } finally {
        	lock.writeLock().unlock();
        }
    }

    public boolean isClosed() {
        return persistenceManager.isClosed();
    }
    
    public void printTree() throws IOException {
        Node rootNode = getRoot();
        rootNode.printTree();
    }

    public Iterator<Cu> iterator() {
        return iterator(new Cu(), 0);
    }

    /**
     * The NodeIterator constructor may throw IOException, which an Iterator-returning method
     * cannot declare, so it is rethrown unchecked.
     */
    public Iterator<Cu> iterator(Cu c, int o) {
        try {
            return new NodeIterator(this, c, o);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }        
    }
    
    public boolean check() throws IOException {
    	return persistenceManager.check();
    }
    
    /**
     * Looks the root up by number on each call, so callers see a root replaced by createRoot,
     * fastDelete or clear.
     */
    public Node getRoot() throws IOException {
        int root = persistenceManager.getRoot();
        return persistenceManager.read(root);
    }

    public void printStats() throws IOException {
        double loadFactor = persistenceManager.getLoadFactor();
        double compressionFactor = persistenceManager.getCompressionFactor();
        System.out.println("RECORDS:     " + size());
        System.out.println("FILE-SIZE:   " + file.length());
        System.out.println("FILL-FACTOR: " + loadFactor);
        System.out.println("COMP-FACTOR: " + compressionFactor);
    }
    
    /**
     * After the manager is cleared an empty leaf is set as root, so the tree is usable at once.
     */
    public void clear() throws IOException {
        checkWriteable();
        lock.writeLock().lock();
        try {
            persistenceManager.clear();
            Node rootNode = persistenceManager.create(true, true);
            persistenceManager.setRoot(rootNode.number);
        } finally {
        	lock.writeLock().unlock();
        }
    }
    
	public long getFileSize() throws IOException {
		return persistenceManager.getFileSize();
	}
}
