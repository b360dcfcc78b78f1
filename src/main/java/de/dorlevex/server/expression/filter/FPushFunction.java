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

public class FPushFunction extends BasicFilterFunction
{
  public FPushFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    final Filter newFilter = filter.inherit ();
    // Parameter 0 is evaluated against the new filter before its keys are replaced, so it sees the
    // inherited state. The raw Iterator cast matches the setKeys argument.
    newFilter.setKeys (matrix.getProcess (), (Iterator) getParameter (0)
        .calc (process, matrix, newFilter));
    return getParameter (1).calc (process, matrix, newFilter);
  }

  @Override
  public Iterator<Filter> getSourceCoordinates (final IOlapProcess process,
      final Matrix matrix, final Filter filter) throws IOlapException
  {
    // Cube cells read by the key expression are registered with the matrix as to-do coordinates,
    // because evaluating it below may need them.
    if (getParameter (0).isAccessingCube (process, matrix, filter))
    {
      matrix.addToDoCoordinates (process, getParameter (0), filter);
    }
    final Filter newFilter = filter.inherit ();
    newFilter.setKeys (matrix.getProcess (), (Iterator) getParameter (0)
        .calc (process, matrix, newFilter));
    // A body that does not touch the cube has no source coordinates, so an empty iterator is
    // returned.
    if (getParameter (1).isAccessingCube (process, matrix, newFilter))
    {
      return getParameter (1).getSourceCoordinates (process, matrix,
          newFilter);
    }
    else
    {
      return new EmptyIterator<Filter> ();
    }
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    // The result is the body's result, so the type follows parameter 1, not the key argument.
    return getParameter (1).getReturnType ();
  }
}
