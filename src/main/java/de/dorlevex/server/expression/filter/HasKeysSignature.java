package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasKeysSignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "HASKEYS";
  }

  @Override
  public Function create (final Model model)
  {
    return new HasKeysFunction (model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    { Expression.TYPE_KEY };
  }

  /**
   * One key argument is required. Any further arguments are also keys, and each must match on its
   * own.
   */
  @Override
  public ExpressionType getOpenParameterType ()
  {
    return Expression.TYPE_KEY;
  }
}
