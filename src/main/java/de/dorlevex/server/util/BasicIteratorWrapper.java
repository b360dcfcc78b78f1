/*
 * Abstract iterator that forwards hasNext and remove to a wrapped iterator, leaving next to
 * subclasses, which convert getNext's raw element.
 */
package de.dorlevex.server.util;

import java.util.Iterator;

public abstract class BasicIteratorWrapper<T> implements Iterator<T>{
	
	private Iterator<?> iterator;
	
	public BasicIteratorWrapper(Iterator<?> iterator) {
		this.iterator = iterator;
	}

	public final boolean hasNext() {
		return iterator.hasNext();
	}
	
	public Object getNext() {
		return iterator.next();
	}

	public final void remove() {
		iterator.remove();
	}	

}
