/*
 * Iterates the children of one parent key. It scans the entries under PREFIX_PARENT_CHILD plus the
 * parent index and resolves each stored child index through findKey. The constructor preloads the
 * first child, and next returns it and loads the one after.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.model.Key;

import java.io.IOException;
import java.util.Iterator;

class ChildrenIterator implements Iterator<Key> {

	private Iterator<Cu> dbIterator;
	private ControlledBTree db = null;
	private Key nextKey = null;
	private int offset;
	private PersistentDimension dimension;

	ChildrenIterator(PersistentDimension dimension, long parentId) throws IOlapException {
		try {
			this.dimension = dimension;
			db = dimension.getDB();
			Cu i = Cu.alloc();
			i.append(PersistentDimension.PREFIX_PARENT_CHILD).append(parentId);
			offset = i.length();
			dbIterator = db.iterator(i, offset);
			loadNext();
		}
		catch (IOException e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return nextKey != null;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Key next() {
		Key result = nextKey;
		loadNext();
		return result;
	}

	private void loadNext() {
		try {
			nextKey = null;
			if (!dbIterator.hasNext()) {
				return;
			}

			Cu i = dbIterator.next();
			// The first long after the prefix is the child position (as PersistentKey.getChild
			// appends it), so it is skipped to reach the child index.
			int voffset = i.skipLong(offset);
			long index = i.longAt(voffset);
			// If findKey returns null, hasNext turns false and iteration stops here.
			nextKey = dimension.findKey(index);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
	}

}
