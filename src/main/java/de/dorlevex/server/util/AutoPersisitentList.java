package de.dorlevex.server.util;

import de.dorlevex.server.matrix.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List that holds its elements in memory until the count exceeds the limit. It then moves them
 * into a PersistentList tied to the given matrix and stays there. The list twin of
 * AutoPersisitentSet; once persistent, only the operations PersistentList supports work.
 */
public class AutoPersisitentList<T> implements List<T> {

  private static int defaultLimit = 5000;

  private Matrix matrix;
  private int limit;
  private List<T> _list = new ArrayList<T>();
  private boolean _isPersistent = false;

  /**
   * Affects only lists created afterwards; existing lists keep the limit they were built with.
   */
  public static void setDefaultLimit(int defaultLimit) {
    AutoPersisitentList.defaultLimit = defaultLimit;
  }

  public AutoPersisitentList(Matrix matrix) {
    this.matrix = matrix;
    this.limit = defaultLimit;
  }

  public void close() throws IOException
  {
    if (_list instanceof PersistentList) {
      ((PersistentList<T>)_list).close();
    }
  }

  public void clear() {
    _list.clear();
  }

  public boolean isEmpty() {
    return _list.isEmpty();
  }

  public int size() {
    return _list.size();
  }

  public boolean add(T o) {
    // As in AutoPersisitentSet the switch happens on the element that makes the size limit+1.
    boolean added = _list.add(o);
    makePersistent();
    return added;
  }

  public void add(int index, T element) {
    _list.add(index, element);
    makePersistent();
  }

  public boolean addAll(Collection<? extends T> c) {
    boolean anyInsert = false;
    for (Iterator<? extends T> i = c.iterator(); i.hasNext();) {
      anyInsert |= add(i.next());
    }
    return anyInsert;
  }

  public boolean addAll(int index, Collection<? extends T> c) {
    boolean changed = _list.addAll(index, c);
    makePersistent();
    return changed;
  }

  public T get(int index) {
    return _list.get(index);
  }

  public T set(int index, T element) {
    return _list.set(index, element);
  }

  public T remove(int index) {
    return _list.remove(index);
  }

  public boolean remove(Object o) {
    return _list.remove(o);
  }

  public boolean removeAll(Collection<?> c) {
    return _list.removeAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    return _list.retainAll(c);
  }

  public boolean contains(Object o) {
    return _list.contains(o);
  }

  public boolean containsAll(Collection<?> c) {
    return _list.containsAll(c);
  }

  public int indexOf(Object o) {
    return _list.indexOf(o);
  }

  public int lastIndexOf(Object o) {
    return _list.lastIndexOf(o);
  }

  public Iterator<T> iterator() {
    return _list.iterator();
  }

  public ListIterator<T> listIterator() {
    return _list.listIterator();
  }

  public ListIterator<T> listIterator(int index) {
    return _list.listIterator(index);
  }

  public List<T> subList(int fromIndex, int toIndex) {
    return _list.subList(fromIndex, toIndex);
  }

  public Object[] toArray() {
    return _list.toArray();
  }

  public <A> A[] toArray(A[] array) {
    return _list.toArray(array);
  }

  private void makePersistent() {
    try {
      // The switch happens at most once; removing elements later never moves the list back into
      // memory.
      if (!_isPersistent && _list.size() > limit) {
        PersistentList<T> pList = new PersistentList<T>(matrix);
        pList.addAll(_list);
        _list = pList;
        _isPersistent = true;
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String toString() {
    return _list.toString();
  }

}
