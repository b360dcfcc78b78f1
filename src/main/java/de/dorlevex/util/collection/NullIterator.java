package de.dorlevex.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator with exactly one element, null: the result of an expression without a value.
 */
public class NullIterator<T> implements Iterator<T> {

	private boolean done = false;

	public boolean hasNext() {
		return !done;
	}

	public T next() {
		if (done) {
			throw new NoSuchElementException();
		}
		done = true;
		return null;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
