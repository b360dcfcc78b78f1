/*
 * Implements SUBTOTALS. SubtotalsIterator passes the keys of the first parameter through and
 * inserts each ancestor a key closes off after that ancestor's children. It remembers the previous
 * key in _lastKey and queues the pending ancestors plus the current key in _subIterator. That
 * queue is drained before more input is read, and at the end the remaining ancestors of the last
 * key are emitted.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubtotalsFunction extends BasicKeyFunction {

  public class SubtotalsIterator implements Iterator<Key> {
    
    private Iterator<Key> _iterator;
    private Iterator<Key> _subIterator;
    private Key _lastKey = null;

    public SubtotalsIterator(Iterator<Key> iterator) {
      _iterator = iterator;
      _subIterator = new EmptyIterator<Key>();
    }
        
    /**
     * This is also true when the input is exhausted but the last key still has a parent, because
     * those ancestors have yet to be flushed by next().
     */
    @Override
    public boolean hasNext() {
      if (!_subIterator.hasNext() && !_iterator.hasNext()) {
        try {
          if (_lastKey == null || _lastKey.getParent() == null) {
            return false;
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      return true;
    }
    
    @Override
    public Key next() {
      try {
        if (_subIterator.hasNext()) {
          return _subIterator.next();
        }
        if (_iterator.hasNext()) {
          Key key = _iterator.next();
          // The first key, a null key or a root key is returned directly and becomes _lastKey. No
          // ancestors of the key before it are emitted.
          if (key == null || key.isRoot() || _lastKey == null) {
            _lastKey = key;
            return key;            
          }
          // Example with A1 and A2 under A and B1 under B, where A and B have no parent. A2 is a
          // child of A, so only A2 is queued. B1 is not, so A and then B1 are queued. The end
          // flush gives B, and the output is A1, A2, A, B1, B.
          Key parent = _lastKey.getParent();
          List<Key> parents = new ArrayList<>();
          while (parent != null && !key.isChildOf(parent)) {
            parents.add(parent);
            parent = parent.getParent();
          }
          parents.add(key);
          _subIterator = parents.iterator();
          _lastKey = key;
          return next();
        }
        if (_lastKey != null) {
          Key parent = _lastKey.getParent();
          List<Key> parents = new ArrayList<>();
          while (parent != null) {
            parents.add(parent);
            parent = parent.getParent();
          }
          _subIterator = parents.iterator();
          // Clearing _lastKey makes hasNext false once this final queue is drained.
          _lastKey = null;
          return next();
        }
        return null;
      } catch (IOlapException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void remove() {
    }
    
  }
  
  public SubtotalsFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) 
      throws IOlapException {
    Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
    return new SubtotalsIterator(subResult);
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }

}
