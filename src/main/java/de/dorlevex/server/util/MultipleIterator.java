/*
 * Chains a list of iterators, yielding all elements of each in list order before moving to the
 * next.
 */
package de.dorlevex.server.util;

import java.util.Iterator;
import java.util.List;

public class MultipleIterator<T> implements Iterator<T> {

  private List<Iterator<T>> _iterators;

  private int size;
  private int _pos = 0;

  public MultipleIterator(List<Iterator<T>> iterators) {
    _iterators = iterators;
    size = iterators.size();
  }

  /**
   * Advances _pos past exhausted iterators; the list size is fixed at construction.
   */
  public boolean hasNext() {
    while (_pos<size) {
      if (_iterators.get(_pos).hasNext()) {
        return true;
      }
      _pos++;
    }
    return false;
  }

  /**
   * When every iterator is exhausted, this returns null instead of throwing
   * NoSuchElementException.
   */
  public T next() {
    if (!hasNext()) {
      return null;
    }
    return _iterators.get(_pos).next();
  }

  public void remove() {
  }

}
