/*
 * Finds, among the keys yielded by the first parameter, the one whose value from the second
 * parameter is smallest, evaluating that value at the incoming filter narrowed to each key. The
 * protected compare method decides which candidate wins, and MaxKeyFunction overrides it to search
 * for the largest instead.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MinKeyFunction extends FunctionImpl {

  public MinKeyFunction(Model model, Signature signature) {
    super(model, signature);
  }

  /**
   * Example: keys A, B, C with first values 3, 1, 1 give B, since a later equal value does not
   * replace the best. A null key aborts with a null result; keys without a value or with a null
   * value are skipped; if none qualify the result is empty.
   */
  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
	  Key bestKey = null;
	  Comparable<?> bestValue = null;
      Iterator<Key> keyIterator = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
      while (keyIterator.hasNext()) {
          Key key = keyIterator.next();
          if (key == null) {
              return createNullResult();
          }
          // Each key gets its own filter derived from the incoming one, so values are read at that
          // key's coordinates.
          Filter valueCoordinates = new Filter(filter, key);
          Iterator<?> valueIterator = getParameter(1).calc(process, matrix, valueCoordinates);
          // only the first value per key is taken into account
          if (valueIterator.hasNext()) {
              Comparable<?> candidateValue = (Comparable<?>) valueIterator.next();
              if (candidateValue == null) {
                  continue;
              }
              if (bestValue == null) {
            	  bestValue = candidateValue;
            	  bestKey = key;
              }
              else {
            	  // bestValue is non-null here, so compareTo is only called on two non-null
            	  // values; the values must be mutually comparable for compareTo to succeed.
            	  if (compare(candidateValue, (Comparable<?>) bestValue)) {
                	  bestValue = candidateValue;
                	  bestKey = key;
            	  }
              }
          }
      }
      if (bestKey == null) {
          return createEmptyResult();
      }

      List<Key> result = new ArrayList<Key>();
      result.add(bestKey);
      return result.iterator();
  }

  /**
   * Returns true when the candidate should replace the current best; strictly less, so ties keep
   * the earlier key.
   */
  protected boolean compare(Comparable candidateValue, Comparable value) {
	if (candidateValue.compareTo(value) < 0) {
		return true;
	}
	return false;
  }
  
  public ExpressionType calcReturnType() {
	  return TYPE_KEY;
  }

  public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
      return getPermutatedSourceCoordinates(process, matrix, filter);
  }
  
  public boolean isConstant() {
      return false;
  }
}
