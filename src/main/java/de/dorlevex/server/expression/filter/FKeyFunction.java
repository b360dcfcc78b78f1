package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FKeyFunction extends BasicFilterFunction
{
  public FKeyFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    final List<Key> result = new ArrayList<Key> ();
    final Object iterationValue = filter.getIteration ();
    // The instanceof test already rejects null, so the null check adds nothing. A non-Key
    // iteration value, such as a number, gives an empty iterator rather than a ClassCastException.
    if (iterationValue != null && iterationValue instanceof Key)
    {
      result.add ((Key) iterationValue);
    }
    // A fresh list is built on each call, so callers never share an iterator.
    return result.iterator ();
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return Expression.TYPE_KEY;
  }
}
