package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermutateFunction extends BasicFilterFunction
{
  public PermutateFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    final List<Iterator> iterators = new ArrayList<Iterator> ();
    // Each coordinate gives its own evaluation. All evaluations run here, before the combined
    // iterator is returned.
    for (final Coordinate coordinate : filter)
    {
      final Iterator<?> i = getParameter (0).calc (process, matrix, coordinate);
      iterators.add (i);
    }
    // For a filter with no coordinates, the list passed to MultipleIterator is empty.
    return new MultipleIterator (iterators);
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return getParameter (0).getReturnType ();
  }
}
