package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class HasLevelSignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "HASLEVEL";
  }

  @Override
  public Function create (final Model model)
  {
    return new HasLevelFunction (model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    { Expression.TYPE_KEY, Expression.TYPE_INTEGER };
  }

  /**
   * The first argument is a key, followed by one or more integer levels.
   */
  @Override
  public ExpressionType getOpenParameterType ()
  {
    return Expression.TYPE_INTEGER;
  }
}
