package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class FilterSignature extends SignatureImpl
{
  @Override
  public String getName ()
  {
    return "FILTER";
  }

  @Override
  public Function create (final Model model)
  {
    return new FilterFunction (model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    { Expression.TYPE_BOOLEAN };
  }

  /**
   * The default for the boolean argument, which FilterFunction reads as its showRoots flag.
   */
  @Override
  public Object[] getDefaultValues ()
  {
    return new Object[]
    { Boolean.TRUE };
  }
}
