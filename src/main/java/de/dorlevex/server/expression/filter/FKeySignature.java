package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class FKeySignature extends BasicFilterSignature
{
  @Override
  public String getName ()
  {
    return "FKEY";
  }

  @Override
  public Function create (final Model model)
  {
    return new FKeyFunction (model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes ()
  {
    // The array is empty, so FKEY is called without arguments.
    return new ExpressionType[]
    {};
  }
}
