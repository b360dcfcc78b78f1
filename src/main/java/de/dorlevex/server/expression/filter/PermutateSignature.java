package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PermutateSignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "PERMUTATE";
  }

  @Override
  public Function create (final Model model)
  {
    return new PermutateFunction (model, this);
  }

  /**
   * One argument of any type, evaluated per coordinate. Its type is also the result type.
   */
  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    { Expression.TYPE_ANY };
  }
}
