/*
 * Walks keys from a start key through repeated getNext calls until getNext returns null. Calling
 * next after the end returns null instead of throwing.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.server.model.Key;

import java.util.Iterator;

class FindLevelIterator implements Iterator<Key> {

	private Key _key;

	protected FindLevelIterator(Key key) {
		_key = key;
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return _key != null;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Key next() {
		try {
			Key result = _key;
			if (result == null) {
				return null;
			}

			_key = _key.getNext();
			return result;
		} catch (Throwable t) {
			// getNext can throw a checked exception, which is wrapped here because next cannot
			// declare it.
			throw new RuntimeException("Internal Error: Unable to eval next key in FindLevelIterator", t);
		}
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
	}

}
