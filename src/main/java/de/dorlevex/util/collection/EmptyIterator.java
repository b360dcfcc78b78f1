/*
 * hasNext is always false, next always throws NoSuchElementException and remove
 * IllegalStateException, since there is never a current element.
 */
package de.dorlevex.util.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator without elements.
 */
public class EmptyIterator<T> implements Iterator<T> {

	public boolean hasNext() {
		return false;
	}

	public T next() {
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new IllegalStateException();
	}
}
