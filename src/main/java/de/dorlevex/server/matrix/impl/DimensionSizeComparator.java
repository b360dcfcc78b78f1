/*
 * Orders dimensions by how many keys they have registered, smallest first, with the dimensions'
 * own ordering deciding ties.
 */
package de.dorlevex.server.matrix.impl;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;

import java.util.Comparator;

/** Order dimensions by size. */
public class DimensionSizeComparator implements Comparator<Dimension>
{
  /** {@inheritDoc} */
  public int compare(Dimension o1, Dimension o2)
  {
    try
    {
      int c1 = o1.countRegisterdKeys();
      int c2 = o2.countRegisterdKeys();
      if ( c1 == c2 )
      {
        // Equal sizes fall back to compareTo, so same-sized dimensions still get an order.
        return o1.compareTo(o2);
      }
      // Counts 3 and 7 give -4, so the smaller dimension sorts first.
      return c1 - c2;
    }
    catch (IOlapException e)
    {
      // compare cannot throw checked exceptions, so a failed count is wrapped.
      throw new RuntimeException(e);
    }
  }
}
