package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class FilterkeysFunction extends BasicFilterFunction
{
  public FilterkeysFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter)
  {
    // Each call builds a new iterator over getKeys. No other expression is evaluated here, so no
    // IOlapException is declared.
    return filter.getKeys ().iterator ();
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return TYPE_KEY;
  }
}
