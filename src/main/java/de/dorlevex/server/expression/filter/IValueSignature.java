package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class IValueSignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "IVALUE";
  }

  @Override
  public Function create (final Model model)
  {
    return new IValueFunction (model, this);
  }

  /**
   * No arguments; the value comes only from the filter the function runs in.
   */
  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    {};
  }
}
