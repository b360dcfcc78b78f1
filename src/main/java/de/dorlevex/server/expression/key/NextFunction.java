/*
 * Implements NEXT: for each key from parameter 0 it steps distance keys forward through getNext,
 * then emits count consecutive keys from there. calcKeys builds one NextIterator for each
 * combination of distance and count values, evaluating the key parameter again each time so every
 * iterator gets its own input, and passes them all to MultipleIterator. NextIterator keeps the key
 * to emit as lookahead and counts down keyCount along each run.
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

public class NextFunction extends BasicKeyFunction {

  /**
   * For distance 1 and count 2 over a chain A, B, C, input A yields B then C. A run stops early
   * when getNext returns null, and an input key that is null or reaches the end within distance
   * yields nothing.
   */
  public static class NextIterator implements Iterator<Key> {

    private Iterator<Key> iterator;
    private int distance;
    private int count;
    private Key key;
    private int keyCount;

    public NextIterator(Iterator<Key> iterator, int distance, int count) {
      this.iterator = iterator;
      this.distance = distance;
      this.count = count;
      // With a count of zero or less the lookahead is never filled, so hasNext is false from the
      // start.
      if (count > 0) findNext();
    }

    @Override
    public boolean hasNext() {
      if (key != null) {
        return true;
      }
      return false;
    }

    @Override
    public Key next() {
      Key result = key;
      findNext();
      return result;
    }

    public void findNext() {
      try {
        while (true) {

          if (keyCount == 0 && !iterator.hasNext()) {
            key = null;
            return;
          }

          if (keyCount == 0 && iterator.hasNext()) {
            key = iterator.next();

            for (int n = 0; n < distance && key != null; n++) {
              key = key.getNext();
            }

            keyCount = count;
          }

          if (key != null) {
            // Steps forward only after the first key of a run, marked by keyCount == count; that
            // first key has already been moved by distance.
            if (keyCount > 0 && keyCount < count) {
              key = key.getNext();
            }
            keyCount--;
          }

          // A run that hits the end is dropped by resetting keyCount, so the loop pulls the next
          // input key instead of stopping.
          if (key == null) {
            keyCount = 0;
          }

          if (key != null) {
            break;
          }

        }
      } catch (IOlapException ioe) {
        throw new RuntimeException(ioe);
      }
    }

    @Override
    public void remove() {}

  }

  public NextFunction(Model model, Signature signature) {
    super(model, signature);
  }

  @Override
  public ExpressionType calcReturnType() {
    return getParameter(0).getReturnType();
  }

  @Override
  public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
      throws IOlapException {

    List<Iterator<Key>> iterators = new ArrayList<Iterator<Key>>();

    Iterator<Number> distanceResult = (Iterator<Number>) getParameter(1).calc(process, matrix, filter);
    while (distanceResult.hasNext()) {

      Number distance = distanceResult.next();
      // A null distance adds one NullIterator and ends the distance loop, so any later distance
      // values are ignored.
      if (distance == null) {
        iterators.add(new NullIterator<Key>());
        break;
      }

      Iterator<Number> countResult = (Iterator<Number>) getParameter(2).calc(process, matrix, filter);
      while (countResult.hasNext()) {

        Number count = countResult.next();
        // A null count ends only the inner loop; the remaining distance values are still
        // processed.
        if (count == null) {
          iterators.add(new NullIterator<Key>());
          break;
        }

        Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);

        iterators.add(new NextIterator(subResult, distance.intValue(), count.intValue()));
      }
    }
    return new MultipleIterator<Key>(iterators);
  }
}
