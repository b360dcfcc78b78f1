package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Like FILTER, this extends SignatureImpl directly rather than the filter signature base.
 */
public class FilterkeysSignature extends SignatureImpl
{
  @Override
  public String getName ()
  {
    return "FILTERKEYS";
  }

  @Override
  public Function create (final Model model)
  {
    return new FilterkeysFunction (model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes ()
  {
    return new ExpressionType[]
    {};
  }
}
