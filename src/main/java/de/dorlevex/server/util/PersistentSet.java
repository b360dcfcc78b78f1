/*
 * Keeps a set of distinct values as keys of the inherited B-tree `_db`, with the encoded value
 * itself as the whole key and no prefix. `_size` is kept equal to the number of stored keys by
 * checking for existence before each insert or delete. Iteration and `retainAll()` both walk the
 * keys in tree order with a cursor and decode each value from offset 0.
 */
package de.dorlevex.server.util;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.matrix.Matrix;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class PersistentSet<T> extends PersistentCollection<T> implements Set<T> {

	/**
	 * Look-ahead iterator: the constructor already fetches the first key, and each `next()` hands
	 * out the buffered value before fetching the following one. `_hasNext` therefore reflects the
	 * fetch made in advance.
	 */
	private class PSetIterator implements Iterator<T> {
		
		private boolean _hasNext = false;
		private T _next = null;
		private Cu _cu = null;
		
		public PSetIterator() {
			_cu = Cu.alloc();
			this.findNext();
		}
		
		@Override
		public boolean hasNext() {
			return _hasNext;
		}

		@Override
		public T next() {
			T next = _next;
			this.findNext();
			return next;
		}

		@Override
		public void remove() {
		}
		
		/**
		 * When the tree has no further key, the cursor is dropped and `_hasNext` turns false. For
		 * example, a set holding x and y yields x, then y, then `hasNext()` is false.
		 */
		private void findNext() {
			try {
				if ( PersistentSet.this._db.next(_cu) ) {
					_hasNext = true;
					_next = (T) InfinityDBHelper.decodeValue(PersistentSet.this.getModel(), _cu, 0);
				}
				else {
					_cu = null;
					_hasNext = false;
					_next = null;
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
    public PersistentSet(Matrix matrix) throws IOException {
		super(matrix);
	}

    /**
     * The existence check keeps a duplicate from incrementing `_size`. Adding x twice returns true
     * and then false, and leaves `_size` at 1.
     */
    public boolean add(T o) {
		Cu c;
		try {
			c = Cu.alloc();
			InfinityDBHelper.encodeValue(o, c);
			if ( _db.exists(c) ) {
				return false;
			}
			_db.insert(c);
			_size++;
			return true;
		}
		catch(Throwable e) {
			throw new RuntimeException(e);
		}
    }

    public boolean addAll(Collection<? extends T> c) {
    	boolean anyInsert = false;
    	Iterator<? extends T> i = c.iterator();
    	while ( i.hasNext() ) {
    		boolean insert = this.add(i.next());
    		anyInsert |= insert;
    	}
    	return anyInsert;
    }

    /**
     * `_size` is only decremented when a key was actually deleted.
     */
    public boolean remove(Object o) {
		Cu c;
		try {
			c = Cu.alloc();
			InfinityDBHelper.encodeValue(o, c);
			if ( !_db.exists(c) ) {
				return false;
			}
			_db.delete(c);
			_size--;
			return true;
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
    }

    public boolean removeAll(Collection<?> c) {
    	boolean anyRemove = false;
    	for ( Object i : c ) {
    		boolean remove = this.remove(i);
    		anyRemove |= remove;
    	}
    	return anyRemove;
    }

    /**
     * Walks every key in order and deletes the current one when the other collection lacks its
     * value. The next `next(cu, 0)` call then continues from that cursor position. Returns true if
     * at least one key was removed.
     */
    public boolean retainAll(Collection<?> c) {
    	try {
    		Cu cu = Cu.alloc();
    		boolean changed = false;
    		while ( _db.next(cu, 0) ) {
    			Object o = InfinityDBHelper.decodeValue(this.getModel(), cu, 0);
    			if ( !c.contains(o) ) {
    				_size--;
    				_db.delete(cu);
    				changed = true;
    			}
    		}
    		return changed;
    	}
    	catch(Exception e) {
    		throw new RuntimeException(e);
    	}
    }

    public boolean contains(Object o) {
		Cu c;
		try {
			c = Cu.alloc();
			InfinityDBHelper.encodeValue(o, c);
			return _db.exists(c);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
    }

    public boolean containsAll(Collection<?> c) {
    	Iterator<?> i = c.iterator();
    	while ( i.hasNext() ) {
    		if ( !this.contains(i.next()) ) {
    			return false;
    		}
    	}
    	return true;
    }

    public Iterator<T> iterator() {
    	return new PSetIterator();
    }

    public Object[] toArray() {
    	return null;
    }

    public <A> A[] toArray(A[] a) {
    	return null;
    }

}
