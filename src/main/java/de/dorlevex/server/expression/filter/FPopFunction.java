package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

public class FPopFunction extends BasicFilterFunction
{
  public FPopFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    final Filter prev = filter.getPrev ();
    // At the outermost filter there is nothing to step back to, so an empty result is returned
    // instead of evaluating the argument on the current filter.
    if (prev == null)
    {
      return createEmptyResult ();
    }
    return getParameter (0).calc (process, matrix, prev);
  }

  @Override
  public Iterator<Filter> getSourceCoordinates (final IOlapProcess process,
      final Matrix matrix, final Filter filter) throws IOlapException
  {
    final Filter prev = filter.getPrev ();
    if (prev == null)
    {
      return new EmptyIterator<Filter> ();
    }
    // Source coordinates come from the previous filter, matching calc; otherwise cube reads would
    // be planned against the wrong filter.
    return getParameter (0).getSourceCoordinates (process, matrix, prev);
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    // The value passes through unchanged, so the return type is whatever the wrapped argument
    // returns.
    return getParameter (0).getReturnType ();
  }
}
