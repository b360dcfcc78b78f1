/*
 * Implements SUCC. For each key of the first parameter, SuccessorIterator yields count keys
 * starting a distance ahead. A step moves along the chosen level and carries deeper keys to the
 * same child position under the parent's successor. calcKeys uses only the first value of the
 * level, distance and count parameters. An empty value gives an EmptyIterator and a null value
 * gives a NullIterator.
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
import de.dorlevex.util.collection.EmptyIterator;
import de.dorlevex.util.collection.NullIterator;

import java.util.Iterator;

public class SuccFunction extends BasicKeyFunction {

  public static class SuccessorIterator implements Iterator<Key> {

    private Iterator<Key> _iterator;
    private int _level;
    private int _distance;
    private int _count;
    
    private Key _key;
    private int _keyCount;
    /**
     * Needed by the step helper to iterate a parent's children.
     */
    private IOlapProcess process;

    public SuccessorIterator(IOlapProcess process, Iterator<Key> iterator, int level, int distance, int count) {
      this.process = process;
      _iterator = iterator;
      _level = level;
      _distance = distance;
      _count = count;
    }
    
    @Override
    public boolean hasNext() {
      // With a count of zero or less, nothing is ever produced.
      if ((_count <= 0 || !_iterator.hasNext()) && _keyCount <= 0) {
        return false;
      }
      return true;
    }

    @Override
    public Key next() {
      try {
        // Start of a new iteration.
        if (_keyCount == 0) {
          _key = _iterator.next();
          for (int n = 1; n < _distance && _key != null; n++) {
            _key = next(_key);
          }
          _keyCount = _count;
        }
        // If we are still iterating the same position.
        if (_key != null && (_distance > 0 || _keyCount < _count)) {
          _key = next(_key);
        }
        _keyCount--;
        return _key;
      } catch (IOlapException e) {
        throw new RuntimeException(e);
      }
    }
    
    /**
     * Keys on _level step with getNext. A deeper key recurses: its parent moves to the parent's
     * successor, and the key at the same position among that successor's children is returned. For
     * example, the child at position 2 of P becomes the child at position 2 of P's successor. The
     * result is null when there is no parent or no successor, or when the children iterator yields
     * null first.
     */
    private Key next(Key key) throws IOlapException {
      if (key.getLevel() == _level) {
        return key.getNext();
      }
      Key parent = key.getParent();
      if (parent == null) {
        return null;
      }
      parent = next(parent);
      if (parent == null) {
        return null;
      }
      Iterator<Key> i = parent.getChildrenIterator(process);
      int position = key.getPosition();
      for (int n = 0; n < position; n++) {
        if (i.next() == null) {
          return null;
        }
      }
      return i.next();
    }
    
    @Override
    public void remove() {
    }
    
  }
  
  
  public SuccFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) 
      throws IOlapException {
    Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
    
    Iterator<Number> levelResult = (Iterator<Number>) getParameter(1).calc(process, matrix, filter);
    if (!levelResult.hasNext()) {
      return new EmptyIterator<Key>();
    }
    Number level = levelResult.next();
    if (level == null) {
      return new NullIterator<Key>();
    }
    
    Iterator<Number> distanceResult = (Iterator<Number>) getParameter(2).calc(process, matrix, filter);
    if (!distanceResult.hasNext()) {
      return new EmptyIterator<Key>();
    }
    Number distance = distanceResult.next();
    if (distance == null) {
      return new NullIterator<Key>();
    }

    Iterator<Number> countResult = (Iterator<Number>) getParameter(3).calc(process, matrix, filter);
    if (!countResult.hasNext()) {
      return new EmptyIterator<Key>();
    }
    Number count = countResult.next();
    if (count == null) {
      return new NullIterator<Key>();
    }
    
    return new SuccessorIterator(process, subResult, level.intValue(), distance.intValue(), count.intValue());
  }

  

}
