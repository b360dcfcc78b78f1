/*
 * Stores list elements in the inherited B-tree `_db`, with `_size` counting the elements added so
 * far. Each element is written under two keys: a membership key prefixed with -1 that `contains()`
 * looks up, and a positional key prefixed with the element's index that `get()` reads. The
 * iterator walks positions 0 to `_size`-1 through `get()`. `retainAll()` writes the kept elements
 * into a fresh temporary database and then swaps it in as `_db` and `_file`. Only appending,
 * lookup, iteration and `retainAll()` are supported; other mutators throw.
 */
package de.dorlevex.server.util;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.server.matrix.Matrix;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PersistentList<T> extends PersistentCollection<T> implements List<T> {
	
	/**
	 * Forward and backward cursor over positions, reading each element through the enclosing
	 * list's `get()`. `_pos` is the index the next `next()` call returns, so it ranges from 0 to
	 * `_size`.
	 */
	private class PersistentListIterator implements ListIterator<T> {
		
		private int _pos = 0; 
		
		public PersistentListIterator() {
		}

		public void add(T o) {
			throw new RuntimeException("Not implemented");
		}

		public boolean hasNext() {
			if ( this._pos < _size ) {
				return true;
			}
			return false;
		}

		public boolean hasPrevious() {
			if ( this._pos > 0 ) {
				return true;
			}
			return false;
		}

		/**
		 * The interrupt check lets a cancelled query stop a long scan. Any failure is rethrown as
		 * a `RuntimeException` carrying only the message, so "Query killed" and "No such element"
		 * reach the caller without a cause.
		 */
		public T next() {
			try {
		        if( Thread.currentThread().isInterrupted() ){
		        	throw new RuntimeException( "Query killed" );
		        }
				if ( this._pos >= _size ) {
					throw new RuntimeException( "No such element" );
				}
				return PersistentList.this.get(this._pos++);
			}
			catch(Throwable e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		public int nextIndex() {
			return this._pos;
		}

		/**
		 * Decrements first and then reads. After reading positions 0 and 1, `_pos` is 2, so
		 * `previous()` returns element 1 and leaves `_pos` at 1.
		 */
		public T previous() {
			try {
				if ( this._pos == 0 ) {
					throw new RuntimeException( "No such element" );
				}
				return PersistentList.this.get(--this._pos);
			}
			catch(Throwable e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		public int previousIndex() {
			return this._pos - 1;
		}

		public void remove() {
			throw new RuntimeException("Not implemented");
		}

		public void set(T o) {
			throw new RuntimeException("Not implemented");
		}
		
	}

	public PersistentList(Matrix matrix) throws IOException {
		super(matrix);
	}

	public void add(int index, T element) {
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Both keys must be written for `get()` and `contains()` to stay consistent. For example,
	 * adding a then b to an empty list stores (-1,a), (0,a), (-1,b), (1,b) and leaves `_size` at
	 * 2. Every call that does not throw returns true.
	 */
	public boolean add(T o) {
		Cu c;
		try {
			c = Cu.alloc();
			// membership entry (prefix -1) used by contains()
			c.clear().append(-1);
			InfinityDBHelper.encodeValue(o, c);
			_db.insert(c);
			
			// positional entry used by get()
			c.clear().append(_size);
			InfinityDBHelper.encodeValue(o, c);
			_db.insert(c);
			
			_size++;
			
			return true;
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Since `add()` returns true or throws, this returns true exactly when the collection is
	 * non-empty. Elements added before an interrupt stay in the list.
	 */
	public boolean addAll(Collection<? extends T> c) {
		boolean anyInsert = false;
		for ( T i : c ) {
	        if( Thread.currentThread().isInterrupted() ){
	        	throw new RuntimeException( "Query killed" );
	        }
			boolean insert = this.add(i);
			anyInsert |= insert;
		}
		return anyInsert;
	}

	public boolean addAll(int index, Collection<? extends T> c) {
		throw new RuntimeException("Not implemented (addAll i, c)");
	}

	public T set(int index, T element) {
		throw new RuntimeException("Not implemented (set i, e)");
	}

	public T remove(int index) {
		throw new RuntimeException("Not implemented (remove i)");
	}

	public boolean remove(Object object) {
		throw new RuntimeException("Not implemented (remove o)");
	}

	public boolean removeAll(Collection<?> c) {
		throw new RuntimeException("Not implemented (removeAll c)");
	}

	/**
	 * Looks only at the -1 membership key, so the check costs one lookup instead of a scan. Null
	 * is reported as absent without touching the database.
	 */
	public boolean contains(Object o) {
		if ( o == null ) {
			return false;
		}
		Cu c;
		try {
			c = Cu.alloc();
			c.clear().append(-1);
			InfinityDBHelper.encodeValue(o, c);
			return _db.exists(c);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An empty collection yields true. Stops at the first element that is not found.
	 */
	public boolean containsAll(Collection<?> c) {
		Iterator i = c.iterator();
		while ( i.hasNext() ) {
			Object o = i.next();
			if ( !this.contains(o) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a cursor holding just the index. Its length `o` marks where the value starts, and
	 * `next(c, o)` is relied on to move `c` onto the positional entry carrying that index prefix.
	 * Decoding then starts at offset `o`, past the index.
	 */
	public T get(int index) {
		try {
			if ( index < 0 || index >= _size ) {
				throw new RuntimeException( "No such element" );
			}
			int o;
			Cu c = Cu.alloc().append(index);
			o = c.length();
			if ( !_db.next(c, o) ) {
				throw new RuntimeException(new StringBuilder("Internal error: Unable to load element ").append(index).append(" from persistent list").toString());
			}
			return (T)InfinityDBHelper.decodeValue(getModel(), c, o);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int indexOf(Object o) {
		throw new RuntimeException("Not implemented (indexOf o )");
	}

	public int lastIndexOf(Object o) {
		throw new RuntimeException("Not implemented (lastIndexOf o)");
	}

	public ListIterator<T> listIterator() {
		return new PersistentListIterator();
	}

	public ListIterator<T> listIterator(int index) {
		throw new RuntimeException("Not implemented (listIterator n)");
	}

	public Iterator<T> iterator() {
		return this.listIterator();
	}

	/**
	 * Rebuilds into a new file and renumbers the kept elements from 0 so that positions stay
	 * dense. Example: keeping elements 0 and 2 of [a,b,c] stores a at 0 and c at 1. Returns true
	 * only when an element was dropped.
	 */
	public boolean retainAll(Collection<?> other) {
		// These are kept outside the try so the failure path can close and delete a half-built
		// database.
		File newFile = null;
		BTree newDb = null;
		try {
			boolean allContained = true;
			
			// rebuild the retained elements into a fresh database file
			newFile = File.createTempFile("list", ".db");
			newFile.deleteOnExit();
			newDb = BTreeFactory.create(newFile.getAbsolutePath());
			int newSize = 0;
			int n;
			Cu c = Cu.alloc();
			// Reads each position in order and gives kept elements new consecutive positions,
			// writing both the membership and positional key as `add()` does. `allContained` turns
			// false on the first dropped element.
			for ( n = 0; n < _size; n++ ) {
				if ( Thread.currentThread().isInterrupted() ) {
					throw new RuntimeException("Query killed");
				}
				Object object = this.get(n);
				if ( other.contains(object) ) {
					c.clear().append(-1);
					InfinityDBHelper.encodeValue(object, c);
					newDb.insert(c);
					
					c.clear().append(newSize);
					InfinityDBHelper.encodeValue(object, c);
					newDb.insert(c);
					
					newSize++;
				}
				else {
					allContained = false;
				}
			}
			// The swap happens only after the whole copy has succeeded, so a failure during the
			// copy leaves the old database and `_size` in place.
			_db.close();
			_file.delete();
			_db = newDb;
			_file = newFile;
			_size = newSize;
			
			return !allContained;
		}
		catch(Throwable e) {
			// Once `newDb` has been assigned to `_db`, it is the live database and must not be
			// closed or deleted here.
			if ( newDb != _db ) {
				try {
					if ( newDb != null ) {
						newDb.close();
					}
				}
				catch(Throwable ignored) {
				}
				if ( newFile != null ) {
					newFile.delete();
				}
			}
			throw new RuntimeException(e);
		}

	}

	public Object[] toArray() {
		throw new RuntimeException("Not implemented");
	}

	public <A> A[] toArray(A[] a) {
		throw new RuntimeException("Not implemented");
	}

	public List<T> subList(int fromIndex, int toIndex) {
		throw new RuntimeException("Not implemented");
	}
	
}
