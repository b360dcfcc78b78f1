package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class HasKeysFunction extends BasicFilterFunction
{
  public HasKeysFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    // Arguments are checked in order, and the first one with no key present ends the test with
    // false. For example, HASKEYS(a, b) with a yielding x or y and b yielding z is true only if x
    // or y is present and z is too.
    for (int n = 0; n < countParameters (); n++)
    {
      final Iterator<?> keys = getParameter (n).calc (process, matrix, filter);
      boolean containsAnyKey = false;
      while (keys.hasNext ())
      {
        final Key key = (Key) keys.next ();
        // Null keys are skipped, so an argument that yields only nulls, or nothing at all, counts
        // as absent and makes the whole test false.
        if (key != null && filter.containsKey (key))
        {
          containsAnyKey = true;
          break;
        }
      }
      if (!containsAnyKey)
      {
        return BooleanHelper.createResult (false);
      }
    }
    // With zero arguments the loop never runs and the result is true.
    return BooleanHelper.createResult (true);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Coordinate coordinate) throws IOlapException
  {
    // The same rule as the filter overload, with presence checked by Coordinate.contains.
    for (int n = 0; n < countParameters (); n++)
    {
      final Iterator<?> keys = getParameter (n).calc (process, matrix, coordinate);
      boolean containsAnyKey = false;
      while (keys.hasNext ())
      {
        final Key key = (Key) keys.next ();
        if (key != null && coordinate.contains (key))
        {
          containsAnyKey = true;
          break;
        }
      }
      if (!containsAnyKey)
      {
        return BooleanHelper.createResult (false);
      }
    }
    return BooleanHelper.createResult (true);
  }

  @Override
  public Filter getFixedFilter (final IOlapProcess process, final Model model)
      throws IOlapException
  {
    // Each argument is evaluated once against a filter on the root coordinate. An argument fixes a
    // key only when it yields exactly one, because several alternatives leave no single required
    // key.
    final Filter rootFilter = new Filter (model, model.getRootCoordinate ());
    final Filter fixedFilter = new Filter (model);
    final Matrix matrix = MatrixFactory.createMatrix (model, process);
    for (int n = 0; n < countParameters (); n++)
    {
      final Iterator<?> keys = getParameter (n).calc (process, matrix,
          rootFilter);
      // An argument that yields no keys, or two or more, adds nothing to the fixed filter.
      if (keys.hasNext ())
      {
        final Key key = (Key) keys.next ();
        if (!keys.hasNext ())
        {
          fixedFilter.setKey (key);
        }
      }
    }
    // The matrix is created only for this evaluation and is committed before the filter is
    // returned.
    matrix.commit ();
    return fixedFilter;
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return Expression.TYPE_BOOLEAN;
  }
}
