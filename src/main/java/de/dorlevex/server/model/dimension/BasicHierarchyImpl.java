/*
 * Presents a dimension as its only hierarchy by delegating levels and name to it; the unique name
 * is the dimension's unique name twice, joined by a dot. The caption is always the name, there is
 * no description and it is always visible.
 */
package de.dorlevex.server.model.dimension;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Hierarchy;
import de.dorlevex.server.model.Level;

class BasicHierarchyImpl implements Hierarchy
{
   private Dimension dimension;
   
   public BasicHierarchyImpl(Dimension dimension)
   {
      this.dimension = dimension;
   }
   
   public Level[] getLevels() throws IOlapException
   {
      return this.dimension.getLevels();
   }

   public String getUniqueName()
   {
      return this.dimension.getUniqueName() + "." + this.dimension.getUniqueName();
   }
   
   public String getName()
   {
      return this.dimension.getName();
   }
   
   public String getCaption()
   {
      return getName();
   }
   
   public String getDescription()
   {
      return null;
   }
   
   public boolean isVisible()
   {
      return true;
   }
}
