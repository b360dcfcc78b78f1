/*
 * Implements UPPERPREV, the mirror of UPPERNEXT. Each input key is replaced by the key before its
 * nearest ancestor-or-self that is not the first child of its parent.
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
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class UpperPrevFunction extends BasicKeyFunction {

  private static class UpperPrevIterator extends BasicIteratorWrapper<Key> {

    public UpperPrevIterator(Iterator<?> iterator) {
      super(iterator);
    }

    @Override
    public Key next() {
      try {
        Key key = (Key) getNext();
        // Climbs while the key sits at position 0. For example, the first child of P moves up to
        // P. If P is not first under its own parent, the result is P.getPrev(). A key with no
        // parent uses its own getPrev.
        while (key.getParent() != null && key.getPosition() == 0) {
          key = key.getParent();
        }
        return key.getPrev();
      } catch (IOlapException e) {
        throw new RuntimeException(e);
      }
    }
    
  }
  
  public UpperPrevFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) 
      throws IOlapException {
    Iterator<?> subResult = getParameter(0).calc(process, matrix, filter);
    return new UpperPrevIterator(subResult);
  }

  

}
