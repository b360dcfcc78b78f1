package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class FPopSignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "FPOP";
  }

  @Override
  public Function create (final Model model)
  {
    return new FPopFunction (model, this);
  }

  /**
   * FPOP takes one argument of any type, and its result type is that argument's type.
   */
  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    { Expression.TYPE_ANY };
  }
}
