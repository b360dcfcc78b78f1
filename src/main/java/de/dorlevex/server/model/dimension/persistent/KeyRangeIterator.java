/*
 * Yields keys from min through max, including both, by following getNext. It stops after the key
 * equal to max, or earlier if getNext returns null.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.server.model.Key;

import java.util.Iterator;

class KeyRangeIterator implements Iterator<Key> {

	private Key _min;
	private Key _max;

	public KeyRangeIterator(Key min, Key max) {
		_min = min;
		_max = max;
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return _min != null;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Key next() {
		try {
			Key result = _min;
			// Comparing before advancing means max itself is returned before iteration ends.
			if (result.equals(_max)) {
				_min = null;
			} else {
				_min = _min.getNext();
			}
			return result;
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
