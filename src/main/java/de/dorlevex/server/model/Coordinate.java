/*
 * Holds one Key per model dimension, with each key's position taken from model.getOrdinal of its
 * dimension. The hash is the sum of the key hashes; hashCode computes it lazily, and set adjusts
 * it in place once it is cached. Equality compares the hash first and then the keys position by
 * position. Ordering compares keys from the last position back to the first. A coordinate can be
 * written as a "dimension:id" string joined by ';', or appended to a Cu as position/index pairs
 * that skip reads past.
 */
package de.dorlevex.server.model;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.CuAppendable;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Coordinate implements Comparable<Coordinate>, CuAppendable, Iterable<Key> {
	public static final char DELIMITER_CHAR = ';';
	private static final String DELIMITER = String.valueOf(DELIMITER_CHAR);
	private static final String DOUBLEDELIMITER = String.valueOf(DELIMITER_CHAR) + String.valueOf(DELIMITER_CHAR);
	
	private Model model;
	private final Key[] keys;
	/**
	 * Tells whether hashCode already holds the key-hash sum; copies and set rely on it.
	 */
	private boolean hasHashCode;
	private int hashCode;
	
	/**
	 * Walks the keys in position order; remove does nothing, so the coordinate cannot be changed
	 * through the iterator.
	 */
	private class KeyIterator implements Iterator<Key> {
		private int pos = 0;
		private final int length;
		public KeyIterator() {
			length = keys.length;
		}
		@Override
		public Key next() {
			try {
				return keys[pos++];
			} catch (final ArrayIndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}
		@Override
		public boolean hasNext() {
			if (pos < length) {
				return true;
			}
			return false;
		}
		@Override
		public void remove() {
		}
	}
	
	/**
	 * The given array is used as is, not copied, so later writes to it change this coordinate.
	 */
	public Coordinate(Model model, Key[] otherKeys) {
		this.model = model;
		this.keys = otherKeys;
	}
	
	/**
	 * The cached hash can be carried over because the copy holds the same keys, and so has the
	 * same sum.
	 */
	public Coordinate(Coordinate coordinate) {
		this.model = coordinate.model;
		this.keys = new Key[coordinate.keys.length];
		this.hasHashCode = coordinate.hasHashCode;
		this.hashCode = coordinate.hashCode;
		System.arraycopy(coordinate.keys, 0, keys, 0, coordinate.keys.length);
	}
	
	public Coordinate(Coordinate coordinate, Key key) {
		this(coordinate);
		this.set(key);
	}	
	
	public final void set(final Key key) {
		assert(key != null);
		final int ordinal = model.getOrdinal(key.getDimension());
		this.set(key, ordinal);
	}
	
	/**
	 * Once the hash is cached, it is adjusted before the key is replaced, while keys[n] still
	 * holds the old key. For example, cached 10, old key hash 3 and new key hash 5 give 12.
	 * Overflow wraps in the same way as the full sum.
	 */
	public final void set(final Key key, final int n) {
		assert(key != null);
		if (hasHashCode) {
			this.hashCode = hashCode + key.hashCode() - keys[n].hashCode();
		}
		keys[n] = key;
	}
	
	public final Key get(Dimension dimension) {
		assert(dimension != null);
		return keys[model.getOrdinal(dimension)];
	}
	
	@Override
	public Iterator<Key> iterator() {
		return new KeyIterator();
	}

	public final Key get(int n) {
		assert(n >= 0 && n < keys.length);
		return keys[n];
	}
	
	public boolean contains(final Key key) {
		assert(key != null);
		// Checks only the slot for the key's own dimension.
		return key.equals(keys[model.getOrdinal(key.getDimension())]);
	}

	@Override
	public final boolean equals(final Object other) {
		final Coordinate otherCoordinate = (Coordinate)other;
		// Unequal sums rule out equality cheaply; equal sums still need the key-by-key check.
		if (this.hashCode() != otherCoordinate.hashCode()) {
			return false;
		}
		final Key[] otherKeys = otherCoordinate.keys;
		for (int i = 0, len = keys.length; i < len; ++i) {
			if (!keys[i].equals(otherKeys[i])) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int compareTo(Coordinate otherCoordinate) {
		// The last position is the most significant, so the first differing key from the end
		// decides the order.
		for (int i = keys.length - 1; i >= 0; --i) {
			final int compare = keys[i].compareTo(otherCoordinate.keys[i]);
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}
	
	@Override
	public String toString() {
		return getCodeAsString();
	}
	
	@Override
	public int hashCode() {
		if (!hasHashCode) {
			hasHashCode = true;
			for (int i = 0; i < keys.length; ++i) {
				hashCode += keys[i].hashCode();
			}
		}
		return hashCode;
	}
	
	public String getCodeAsString() {
		try {
			final StringBuffer buffer = new StringBuffer();
			for (int n = 0; n < keys.length; ++n) {
				final Key key = keys[n];
				// Root keys are left out, so a coordinate made only of root keys gives an empty
				// string.
				if (!key.isRoot()) {
					if (buffer.length() > 0) {
						buffer.append(DELIMITER);
					}
					// A ';' inside an id is doubled, so "a;b" becomes "a;;b" and cannot be read as
					// a separator.
					final String id = key.getId().replaceAll(DELIMITER, DOUBLEDELIMITER);
					buffer.append(key.getDimension().getName() + ":" + id);
				}
			}
			return buffer.toString();
		} catch (Throwable e) {
			Log.error(e);
		}
		return null;
	}

	public void appendTo(Cu cu) {
		try {
			for (int n = 0; n < keys.length; ++n) {
				if (!keys[n].isRoot()) {
					// With three keys where only position 1 is non-root and has index 7, the
					// output is 1, 7, 3.
					cu.append(n);
					cu.append(keys[n].getIndex());
				}
			}
			// The key count ends the record, since no position is as large as it.
			cu.append(keys.length);
		} catch (IOlapException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads values from offset o. A value below the model's dimension count is a position, and the
	 * index after it is skipped too. The first value at or above the count ends the record, and
	 * the offset just past it is returned.
	 */
	public static int skip(Model model, Cu cu, int o) {
		int dimCode;
		do {
			dimCode = (int)cu.longAt(o);
			o = cu.skipLong(o);
			if (dimCode >= model.countDimensions()) {
				return o;
			}
			o = cu.skipLong(o);
		} while (true);
	}
	
	/**
	 * Returns the internal array; writing into it bypasses the cached hash, so changes should go
	 * through set.
	 */
	public Key[] getKeys() {
		return keys;
	}
	
	public Coordinate getCopy() {
		return new Coordinate(this);
	}

	public int length() {
		return keys.length;
	}

}
