/*
 * Wraps an iterator and skips Key elements that the process may not access in the given matrix and
 * filter, using the grant check of the key's dimension with the read or write flag. Nulls, non-Key
 * elements, and every element when the matrix is null pass through unchecked. The next element is
 * fetched ahead of time, in the constructor and after each next(), so hasNext only reads the
 * stored flag.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class AccessIterator<T> implements Iterator<T> {

	private IOlapProcess process;

	private Matrix _matrix;

	private Filter _filter;

	private boolean _write;

	private Iterator<T> _iterator;

	private boolean _hasNext;

	private Object _next;

	public AccessIterator(IOlapProcess process, Matrix matrix, Filter filter, boolean write, Iterator<T> iterator) throws IOlapException {
		this.process = process;
		_matrix = matrix;
		_filter = filter;
		_write = write;
		_iterator = iterator;
		findNext();
	}

	public boolean hasNext() {
		return _hasNext;
	}

	@SuppressWarnings("unchecked")
	public T next() {
		try {
			T res = (T) _next;
			findNext();
			return res;
		} catch (IOlapException e) {
			// next() cannot throw a checked exception, so a failing grant check is wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public void findNext() throws IOlapException {
		while (true) {
			if (!_iterator.hasNext()) {
				_hasNext = false;
				_next = null;
				return;
			}
			T candidate = _iterator.next();
			if (_matrix == null || candidate == null || !(candidate instanceof Key)) {
				_hasNext = true;
				_next = candidate;
				return;
			}
			Key key = (Key) candidate;
			if (key.getDimension().checkGrant(process, _matrix, _filter, key, _write)) {
				_hasNext = true;
				_next = key;
				return;
			}
		}
	}

	public void remove() {
	}

}
