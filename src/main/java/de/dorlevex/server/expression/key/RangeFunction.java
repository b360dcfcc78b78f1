/*
 * Implements RANGE. Every start key from the first parameter is paired with every stop key from
 * the second. For each pair in the same dimension, the result of the dimension's findKeyRange is
 * collected, and all ranges are joined in a MultipleIterator.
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

public class RangeFunction extends BasicKeyFunction {

  public RangeFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    List<Iterator<Key>> result = new ArrayList<>();
    Iterator<Key> start = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
    while (start.hasNext()) {
      Key startKey = start.next();
      // A null start or stop key returns a NullIterator at once, and any ranges gathered so far
      // are discarded.
      if (startKey == null) {
        return new NullIterator<Key>();
      }
      // The stop parameter is evaluated again for each start key, because the inner loop consumes
      // its iterator.
      Iterator<Key> stop = (Iterator<Key>) getParameter(1).calc(process, matrix, filter);
      while (stop.hasNext()) {
        Key stopKey = stop.next();
        if (stopKey == null) {
          return new NullIterator<Key>();
        }
        // A pair whose keys come from different dimensions adds nothing.
        if (startKey.getDimension().equals(stopKey.getDimension())) {
          result.add(startKey.getDimension().findKeyRange(startKey.getId(), stopKey.getId()));
        }
      }
    }
    return new MultipleIterator<>(result);
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }

}
