/*
 * Implements SORT. Keys of the first parameter are ordered by the value the second parameter
 * yields for each key, then optionally reversed and cut to a limit. calcKeys reads the limit and
 * reverse flag. functionalSort then evaluates each key under a filter narrowed to that key. It
 * groups keys by value with a TreeSet and a HashMap and flattens them in ascending value order.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.NullIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SortFunction extends BasicKeyFunction {

  public SortFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    List<Key> inputKeys = buildList(getParameter(0).calc(process, matrix, filter), matrix);

    //If there are less than two input keys there is no purpose in sorting
    if (inputKeys.size() < 2) {
      return inputKeys.iterator();
    }
    
    Iterator<Number> limitResult = (Iterator<Number>) getParameter(2).calc(process, matrix, filter);
    if (!limitResult.hasNext()) {
      return new NullIterator<Key>();
    }
    // An empty limit result or a negative limit yields a NullIterator. A null limit becomes -1,
    // and both -1 and 0 mean no limit, because only values above zero truncate.
    int limit = -1;
    Number limitLong = limitResult.next();
    if (limitLong != null) {
      limit = limitLong.intValue();
      if (limit < 0) {
        return new NullIterator<Key>();
      }
    }

    Iterator<Boolean> reverseResult = (Iterator<Boolean>) getParameter(3).calc(process, matrix, filter);
    if (!reverseResult.hasNext()) {
      return new NullIterator<Key>();
    }
    // An empty or null reverse flag yields a NullIterator rather than a default order.
    Boolean reverseBoolean = reverseResult.next();
    if (reverseBoolean == null) {
      return new NullIterator<Key>();
    }
    boolean reverse = reverseBoolean.booleanValue();

    List<Key> result = functionalSort(process, inputKeys, filter, matrix, limit, reverse);
    return result.iterator();
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }


  /**
   * Example: A=3, B=1, C=3 gives the values {1.0, 3.0} and the order B, A, C, since keys sharing a
   * value keep their input order. Reverse gives C, A, B. Limit 2 then gives C, A, because the
   * limit is applied after reversing.
   */
  @SuppressWarnings({"rawtypes", "unchecked" })
  private List<Key> functionalSort(IOlapProcess process, List<Key> inputKeys, 
      Filter filter, Matrix matrix, long limit, boolean reverse) throws IOlapException {
    try {
      // The Log.pop in the finally block keeps the log nesting balanced even when an ambiguous
      // value throws.
      Log.push(Log.debug("Executing SORT"));
      long start = System.currentTimeMillis();
      TreeSet<Object> sortedValues = new TreeSet<>();
      Map<Object, Collection<Key>> sortedKeys = new HashMap<>();
      for (Key key : inputKeys) {
        matrix.checkInterrupt();
        if (key != null) {
          Filter keyFilter = new Filter(filter, key);
          Object value = null;
          Iterator<?> values = getParameter(1).calc(process, matrix, keyFilter);
          if (values.hasNext()) {
            value = values.next();
            // Numbers are turned into Double so that values of different numeric types compare
            // with each other in the TreeSet. All values must be mutually comparable under natural
            // ordering.
            if (value != null && value instanceof Number) {
              Number numberValue = (Number) value;
              value = new Double(numberValue.doubleValue());
            }
            // A key whose sort expression yields more than one value makes the whole sort fail
            // with an IOlapException.
            if (values.hasNext()) {
              throw new IOlapException("Ambiguous sort value " + values.next() + " at " + filter);
            }
          }
          // Null keys and keys with a null or missing sort value are left out of the result.
          if (value != null) {
            sortedValues.add(value);
            Collection<Key> keys = sortedKeys.get(value);
            if (keys == null) {
              keys = new ArrayList<>();
              sortedKeys.put(value, keys);
            }
            keys.add(key);
          }
        }
      }
      
      List<Key> result = new ArrayList<>();
      for (Object value : sortedValues) {
        matrix.checkInterrupt();
        Collection<Key> keys = sortedKeys.get(value);
        result.addAll(keys);
      }
      matrix.checkInterrupt();

      // Reversing the whole list also reverses the order of keys that share a value.
      if (reverse) {
        List<Key> reversedResult = new ArrayList<>();
        for (int n = result.size() - 1; n >= 0; n--) {
          reversedResult.add(result.get(n));
        }
        result = reversedResult;
      }
      matrix.checkInterrupt();
      if (limit > 0) {
        List<Key> limitedResult = new ArrayList<>();
        for (int n = 0; n < Math.min(limit, result.size()); n++) {
          limitedResult.add(result.get(n));
        }
        result = limitedResult;
      }

      long duration = System.currentTimeMillis() - start;
      Log.debug("Manual sort executed ( " + ((double)duration) / 1000 + "s )");
      return result;
    } finally {
      Log.pop();
    }
  }

  @Override
  public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, 
      Filter filter) throws IOlapException {
    return getPermutatedSourceCoordinates(process, matrix, filter);
  }
  
}
