/*
 * Picks the key whose numeric value lies closest to the average of all the keys' values. Parameter
 * 0 supplies the keys, and parameter 1 is evaluated once per key under a filter narrowed to that
 * key. The key list is evaluated twice, first to build the average and then to find the nearest
 * key.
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

public class AvgKeyFunction extends FunctionImpl {

  public AvgKeyFunction(Model model, Signature signature) {
    super(model, signature);
  }

  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    Double avgSum = null;
    int count = 0;
    @SuppressWarnings("unchecked")
    Iterator<Key> i = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
    while (i.hasNext()) {
      Key key = i.next();
      // In the first pass a null key stops the whole calculation and returns the null result.
      if (key == null) {
        return createNullResult();
      }
      Filter keyFilter = new Filter(filter, key);
      @SuppressWarnings("unchecked")
      Iterator<Number> l = (Iterator<Number>) getParameter(1).calc(process, matrix, keyFilter);
      // Only the first value of parameter 1 per key is used. Null or missing values neither add to
      // the sum nor raise the count, so they do not dilute the average.
      if (l.hasNext()) {
        Number value = l.next();
        if (value != null) {
          count++;
          if (avgSum == null) {
            avgSum = new Double(value.doubleValue());
          } else {
            avgSum = new Double(value.doubleValue() + avgSum.doubleValue());
          }
        }
      }
    }
    // When no key had a value, the result is empty rather than null.
    if (avgSum == null) {
      return createEmptyResult();
    }
    // Example: values 2, 4 and 9 give a sum of 15 and a count of 3, so the average is 5.
    double avgValue = avgSum / count;
    Key result = null;
    double diff = 0;
    // Parameter 0 is evaluated again because the first iterator has been consumed.
    i = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
    while (i.hasNext()) {
      Key key = i.next();
      Filter keyFilter = new Filter(filter, key);
      @SuppressWarnings("unchecked")
      Iterator<Number> l = (Iterator<Number>) getParameter(1).calc(process, matrix, keyFilter);
      if (l.hasNext()) {
        Number value = l.next();
        if (value != null) {
          double keyDiff = Math.abs(value.doubleValue() - avgValue);
          // Comparing with strict less-than keeps the earlier key on a tie. With the average of 5,
          // the distances 3, 1 and 4 select the key whose value is 4.
          if ((result == null) || (keyDiff < diff)) {
            result = key;
            diff = keyDiff;
          }
        }
      }
    }
    if (result == null) {
      return createEmptyResult();
    }
    List<Key> resultList = new ArrayList<Key>();
    resultList.add(result);
    return resultList.iterator();
  }

  public ExpressionType calcReturnType() {
    return TYPE_KEY;
  }

  /**
   * Source coordinates come from getPermutatedSourceCoordinates.
   */
  @Override
  public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter)
      throws IOlapException {
    return getPermutatedSourceCoordinates(process, matrix, filter);
  }

  public boolean isConstant() {
    return false;
  }

}
