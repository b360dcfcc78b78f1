/*
 * Declares what the MDX layer needs from a member on top of OlapElement: identity through key,
 * dimension and unique name, its place in the level hierarchy, and property lookup by name.
 */
package de.dorlevex.mdx.members;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.OlapElement;

public interface Member
  extends OlapElement
{
  Key getKey();
  
  Dimension getDimension();
  
  String getUniqueName();
  
  Level getLevel()
    throws IOlapException;
  
  int countChildren()
    throws IOlapException;
  
  String getParentUniqueName()
    throws IOlapException;
  
  Object getProperty(String name)
    throws IOlapException;
  
  Member getParent()
    throws IOlapException;
}
