package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IValueFunction extends BasicFilterFunction
{
  public IValueFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    // Unlike FKeyFunction, no type check is made: the value is added even when it is null, so the
    // result always has exactly one element.
    final Object value = filter.getIteration ();
    final List<Object> result = new ArrayList<Object> ();
    result.add (value);
    return result.iterator ();
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return Expression.TYPE_ANY;
  }
}
