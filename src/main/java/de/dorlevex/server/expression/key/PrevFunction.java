/*
 * Implements PREV. Each key of the first parameter is stepped back a distance with getPrev, and
 * then count keys running further back are produced. calcKeys builds one PrevIterator for each
 * distance and count value. Each iterator gets its own evaluation of the key parameter, because it
 * consumes that iterator. MultipleIterator joins them.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrevFunction extends BasicKeyFunction {

  /**
   * Works one key ahead. _key holds what next() will return, or null once exhausted. _keyCount
   * counts the keys still owed for the current input key.
   */
  public static class PrevIterator implements Iterator<Key> {
    
    private Iterator<Key> _iterator;
    private int _distance;
    private int _count;
    
    private Key _key;
    private int _keyCount;

    public PrevIterator(Iterator<Key> iterator, int distance, int count) {
      _iterator = iterator;
      _distance = distance;
      _count = count;
      // With a count of zero or below, findNext never runs, _key stays null and hasNext is false
      // from the start.
      if (_count > 0) {
        findNext();
      }
    }
    
    @Override
    public boolean hasNext() {
      if (_key != null) {
        return true;
      }
      return false;
    }

    @Override
    public Key next() {
      Key result = _key;
      findNext();
      return result;
    }

    /**
     * Example with distance 1, count 2 and input K: fetch K, step to K.getPrev() and set _keyCount
     * to 2, then emit it with _keyCount 1. The next call steps back once more and emits with
     * _keyCount 0, so the call after that fetches a new input key. A null step or a null input
     * resets _keyCount and the loop goes on, so nulls are never emitted.
     */
    public void findNext() {
      try {
        do {
          if (_keyCount == 0 && !_iterator.hasNext()) {
            _key = null;
            return;
          } else {
            if (_keyCount == 0 && _iterator.hasNext()) {
              _key = _iterator.next();
              for (int n = 0; n < _distance && _key != null; n++) {
                _key = _key.getPrev();
              }
              _keyCount = _count;
            }
            if (_key != null) {
              if (_keyCount > 0 && _keyCount < _count) {
                _key = _key.getPrev();
              }
              _keyCount--;
            }
          }
          if (_key == null) {
            _keyCount = 0;
          }
        } while (_key == null);
      } catch (IOlapException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void remove() {
    }
    
  }
  
  public PrevFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) 
      throws IOlapException {
    List<Iterator<Key>> iterators = new ArrayList<>();
    Iterator<Number> distanceResult = (Iterator<Number>) getParameter(1).calc(process, matrix, filter);
    while (distanceResult.hasNext()) {
      Number distance = distanceResult.next();
      // A null distance adds one NullIterator and ends the outer loop. A null count below ends
      // only the inner loop, so later distances still run.
      if (distance == null) {
        iterators.add(new NullIterator());
        break;
      }
      Iterator<Number> countResult = (Iterator<Number>) getParameter(2).calc(process, matrix, filter);
      while (countResult.hasNext()) {
        Number count = countResult.next();
        if (count == null) {
          iterators.add(new NullIterator());
          break;
        }
        Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
        iterators.add(new PrevIterator(subResult, distance.intValue(), count.intValue()));
      }
    }
    return new MultipleIterator<Key>(iterators);
  }

}
