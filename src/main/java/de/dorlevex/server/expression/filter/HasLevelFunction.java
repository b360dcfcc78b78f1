package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class HasLevelFunction extends BasicFilterFunction
{
  public HasLevelFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    final Iterator<?> keys = getParameter (0).calc (process, matrix, filter);
    while (keys.hasNext ())
    {
      final Key key = (Key) keys.next ();
      // A null key stops the search with a null result, even if keys checked earlier did not
      // match.
      if (key == null)
      {
        return createNullResult ();
      }
      final int level = key.getLevel ();
      // Level arguments are evaluated again for each key; the index starts at 1 to skip the key
      // argument.
      for (int n = 1; n < countParameters (); n++)
      {
        final Iterator<?> levels = getParameter (n).calc (process, matrix,
            filter);
        while (levels.hasNext ())
        {
          final Number checkLevel = (Number) levels.next ();
          // Levels are compared through intValue, so 2.7 is truncated to 2, and null levels are
          // skipped. For example, a key at level 2 with level arguments 1, 3 and 2 matches at the
          // last one.
          if (checkLevel != null && level == checkLevel.intValue ())
          {
            return BooleanHelper.createResult (true);
          }
        }
      }
    }
    // False when no key matched, including when parameter 0 yields no keys or no level argument is
    // given.
    return BooleanHelper.createResult (false);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Coordinate coordinate) throws IOlapException
  {
    // The same search as the filter overload, with every argument evaluated against the
    // coordinate.
    final Iterator<?> keys = getParameter (0).calc (process, matrix,
        coordinate);
    while (keys.hasNext ())
    {
      final Key key = (Key) keys.next ();
      if (key == null)
      {
        return createNullResult ();
      }
      final int level = key.getLevel ();
      for (int n = 1; n < countParameters (); n++)
      {
        final Iterator<?> levels = getParameter (n).calc (process, matrix,
            coordinate);
        while (levels.hasNext ())
        {
          final Number checkLevel = (Number) levels.next ();
          if (checkLevel != null && level == checkLevel.intValue ())
          {
            return BooleanHelper.createResult (true);
          }
        }
      }
    }
    return BooleanHelper.createResult (false);
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return Expression.TYPE_BOOLEAN;
  }
}
