package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class FPushSignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "FPUSH";
  }

  @Override
  public Function create (final Model model)
  {
    return new FPushFunction (model, this);
  }

  /**
   * The first argument supplies the keys to push. The second is evaluated under them and sets the
   * result type.
   */
  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    { Expression.TYPE_KEY, Expression.TYPE_ANY };
  }
}
