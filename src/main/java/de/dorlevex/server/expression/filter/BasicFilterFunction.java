/*
 * Base class for the filter-group functions; it passes model and signature to FunctionImpl and
 * marks every subclass as non-constant, because results depend on the filter given at evaluation
 * time.
 */
package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

public abstract class BasicFilterFunction extends FunctionImpl
{
  public BasicFilterFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  /**
   * Declared final, so no filter function can report itself as constant.
   */
  @Override
  public final boolean isConstant ()
  {
    return false;
  }
}
