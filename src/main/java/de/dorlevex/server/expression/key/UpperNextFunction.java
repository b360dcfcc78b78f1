/*
 * Implements UPPERNEXT. Each input key is replaced by the next key after its nearest
 * ancestor-or-self that is not the last child of its parent.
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

public class UpperNextFunction extends BasicKeyFunction {

  private static class UpperNextIterator extends BasicIteratorWrapper<Key> {

    public UpperNextIterator(Iterator<?> iterator) {
      super(iterator);
    }

    @Override
    public Key next() {
      try {
        Key key = (Key) getNext();
        // Climbs while the key is the last of its parent's children. For example, the last of
        // three children of P, at position 2, moves up to P. If P is not last under its own
        // parent, the result is P.getNext(). A key with no parent uses its own getNext.
        while (key.getParent() != null && key.getPosition() == key.getParent().countChildren() - 1) {
          key = key.getParent();
        }
        return key.getNext();
      } catch (IOlapException e) {
        throw new RuntimeException(e);
      }
    }

  }
  
  public UpperNextFunction(Model model, Signature signature) {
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
    return new UpperNextIterator(subResult);
  }


}
