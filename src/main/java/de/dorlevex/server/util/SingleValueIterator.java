/*
 * Hands out the stored value on the first next() and then reports no more elements; removal is
 * refused.
 */
package de.dorlevex.server.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over exactly one value, which may be null.
 */
public class SingleValueIterator<T> implements Iterator<T> {

	private T value;
	private boolean done = false;

	public SingleValueIterator(T value) {
		this.value = value;
	}

	public boolean hasNext() {
		return !done;
	}

	public T next() {
		if (done) {
			throw new NoSuchElementException();
		}
		done = true;
		T result = value;
		// Clears the reference so the iterator stops holding the value once it has been returned.
		value = null;
		return result;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
