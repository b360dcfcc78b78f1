/*
 * Describes one level of a hierarchy at a fixed zero-based depth, whose name can still be set
 * later, as addMissingLevelNames does for unnamed levels. Its unique name is the hierarchy's
 * unique name followed by the quoted level name, and depth 0 counts as the "all" level.
 */
package de.dorlevex.server.model.dimension;

import de.dorlevex.server.model.Hierarchy;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.util.MdxUtil;

class BasicLevelImpl implements Level
{
   private Hierarchy hierarchy;
   private int depth;
   private String name;
   
   public BasicLevelImpl(Hierarchy hierarchy, int depth, String name)
   {
      this.hierarchy = hierarchy;
      this.depth = depth;
      this.name = name;
   }

   public int getDepth()
   {
      return this.depth;
   }

   public Hierarchy getHierarchy()
   {
      return this.hierarchy;
   }

   public String getName()
   {
      return this.name;
   }
   
   public String getCaption()
   {
      return getName();
   }

   public String getUniqueName()
   {
      return this.hierarchy.getUniqueName() + "." + MdxUtil.quoteMdxIdentifier(this.name);
   }
   
   /**
    * Only the level at depth 0 is treated as the "all" level.
    */
   public boolean isAll()
   {
      if(this.depth == 0)
      {
         return true;
      }
      return false;
   }
   
   public void setName(String name)
   {
      this.name = name;      
   }
   
   public String getDescription()
   {
      return null;
   }
   
   public boolean isVisible()
   {
      return true;
   }
   
   public String toString()
   {
      return getUniqueName();
   }

}
