package de.dorlevex.server.expression.filter;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterFunction extends BasicFilterFunction
{
  public FilterFunction (final Model model, final Signature signature)
  {
    super (model, signature);
  }

  @Override
  public Iterator<?> calc (final IOlapProcess process, final Matrix matrix,
      final Filter filter) throws IOlapException
  {
    // All values of the argument are scanned, and showRoots becomes true at the first
    // Boolean.TRUE. Values that are only false or null, or no values at all, leave it false.
    final Iterator<Boolean> i = (Iterator<Boolean>) getParameter (0).calc (
        process, matrix, filter);
    boolean showRoots = false;
    while (i.hasNext ())
    {
      if (Boolean.TRUE.equals (i.next ()))
      {
        showRoots = true;
        break;
      }
    }
    final List<Object> result = new ArrayList<Object> ();
    // The result always holds exactly one string, built by Filter.toString with the chosen flag.
    result.add (filter.toString (showRoots));
    return result.iterator ();
  }

  @Override
  public ExpressionType calcReturnType ()
  {
    return TYPE_STRING;
  }
}
