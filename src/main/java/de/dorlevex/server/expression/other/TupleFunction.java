/*
 * Builds a set of coordinates from the keys yielded by its parameters, starting from a copy of the
 * incoming filter, and returns that filter's iterator. The helper tracks which dimensions it has
 * already changed, across all parameters, to decide between replacing and adding a key.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TupleFunction extends FunctionImpl {

  public TupleFunction(Model model, Signature signature) {
    super(model, signature);
  }

  /**
   * The result is a fresh filter; the incoming one is copied, not modified.
   */
  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
	  Filter tupleCoordinates = getSourceFilter(process, matrix, filter);
      return tupleCoordinates.iterator();
  }

  /**
   * The first key of a dimension replaces the incoming filter's key for that dimension, further keys of the same dimension are added.
   */
  private Filter getSourceFilter(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
	  Set<Dimension> changedDimensions = new HashSet<Dimension>();
      Filter result = filter.getCopy();
      for (int n = 0; n < countParameters(); n++) {
          // Every parameter is evaluated against the incoming filter, not the partly built result,
          // so earlier parameters do not affect later ones.
          Iterator<Key> subResult = (Iterator<Key>) getParameter(n).calc(process, matrix, filter);
          // A parameter with no values discards everything and yields an empty filter for the
          // model.
          if (!subResult.hasNext()) {
              return new Filter(getModel());
          }
          while (subResult.hasNext()) {
          	Key key = subResult.next();
          	if (key == null) {
          		continue;
          	}
          	// Example: keys a1, b1, a2 with a1 and a2 in dimension A give A {a1, a2} and B {b1}:
          	// a1 and b1 replace, a2 is added. Null keys are skipped.
          	if (!changedDimensions.contains(key.getDimension())) {
          		result.setKey(key);
          		changedDimensions.add(key.getDimension());
          	}
          	else {
          		result.addKey(key);
          	}
          }
      }
      return result;
  }

  public ExpressionType calcReturnType() {
      return Expression.TYPE_COORDINATE;
  }

  public boolean isConstant() {
      return false;
  }
}
