/*
 * Holds a set in memory until it grows past a size limit, then moves all elements into a
 * PersistentSet bound to the given matrix and works on that from then on. Every Set method
 * delegates to whichever backing set is current, so callers never see the switch. The switch is
 * checked only after add, never after removals, and happens at most once.
 */
package de.dorlevex.server.util;

import de.dorlevex.server.matrix.Matrix;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AutoPersisitentSet<T> implements Set<T> {

  /**
   * Read only by the one-argument constructor, so changing it affects sets created afterwards, not
   * existing ones.
   */
  private static int defaultLimit = 5000;

  private Matrix matrix;
  private int limit;
  private Set<T> _set = new HashSet<T>();
  /**
   * Keeps the switch to one time; later adds skip the size check entirely.
   */
  private boolean _isPersistent = false;

  public static void setDefaultLimit(int defaultLimit) {
    AutoPersisitentSet.defaultLimit = defaultLimit;
  }

  public AutoPersisitentSet(Matrix matrix) {
    this(matrix, defaultLimit);
  }

  public AutoPersisitentSet(Matrix matrix, int limit) {
    this.matrix = matrix;
    this.limit = limit;
  }

  /**
   * Only has an effect once the set has switched to persistent storage; before that the in-memory
   * set needs no closing.
   */
  public void close() throws IOException
  {
    if (_set instanceof PersistentSet) {
      ((PersistentSet)_set).close();
    }
  }

  public void clear() {
    _set.clear();
  }

  public boolean isEmpty() {
    return _set.isEmpty();
  }

  public int size() {
    return _set.size();
  }

  /**
   * Set.add cannot throw checked exceptions, so any failure from storing or switching is rethrown
   * wrapped in a RuntimeException.
   */
  public boolean add(T o) {
    try {
      boolean added = _set.add(o);
      makePersistent();
      return added;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Goes through add for each element so the size limit is checked after every insert. For
   * example, with limit 5000 the switch happens partway through a large batch, at the 5001st
   * distinct element.
   */
  public boolean addAll(Collection<? extends T> c) {
    boolean anyInsert = false;
    for (Iterator<? extends T> i = c.iterator(); i.hasNext();) {
      T t = (T) i.next();
      boolean insert = add(t);
      anyInsert |= insert;
    }
    return anyInsert;
  }

  public boolean remove(Object o) {
    return _set.remove(o);
  }

  public boolean removeAll(Collection<?> c) {
    return _set.removeAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    return _set.retainAll(c);
  }

  public boolean contains(Object o) {
    return _set.contains(o);
  }

  public boolean containsAll(Collection<?> c) {
    return _set.containsAll(c);
  }

  public Iterator<T> iterator() {
    return _set.iterator();
  }

  public Object[] toArray() {
    return _set.toArray();
  }

  public <A> A[] toArray(A[] array) {
    return _set.toArray(array);
  }

  private void makePersistent() {
    try {
      if (!_isPersistent && _set.size() > limit) {
        PersistentSet<T> pSet = new PersistentSet<T>(matrix);
        pSet.addAll(_set);
        // Replacing the field redirects all later calls; the old in-memory set is dropped after
        // its elements are copied.
        _set = pSet;
        _isPersistent = true;
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String toString() {
    return _set.toString();
  }

}
