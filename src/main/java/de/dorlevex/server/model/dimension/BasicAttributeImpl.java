package de.dorlevex.server.model.dimension;

import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * Attribute of a dimension's keys. The target dimension of a key attribute is kept by name and
 * looked up in the model on each call, so it may be defined after the attribute.
 */
public class BasicAttributeImpl implements Attribute
{
   private Model model;
   private int ordinal;
   private String name;
   private String uniqueName;
   private ExpressionType type;
   private String targetDimensionName;
   private int uniqueType;
   private boolean isUnique;
   private boolean isVisible;
   private String description;

   /** The levels the attribute was loaded on, in the order they were added, each once. */
   private int[] levels = new int[0];

   public BasicAttributeImpl(Model model, int ordinal, String name, String uniqueName, ExpressionType type, String targetDimensionName,
         int uniqueType, boolean isUnique, boolean isVisible, String description)
   {
      this.model = model;
      this.ordinal = ordinal;
      this.name = name;
      this.uniqueName = uniqueName;
      this.type = type;
      this.targetDimensionName = targetDimensionName;
      this.uniqueType = uniqueType;
      this.isUnique = isUnique;
      this.isVisible = isVisible;
      this.description = description;
   }

   public int getOrdinal()
   {
      return this.ordinal;
   }

   public String getName()
   {
      return this.name;
   }

   public String getUniqueName()
   {
      return this.uniqueName;
   }

   public String getCaption()
   {
      return getName();
   }

   public String getDescription()
   {
      return this.description;
   }

   public boolean isVisible()
   {
      return this.isVisible;
   }

   public ExpressionType getType()
   {
      return this.type;
   }

   public String getTargetDimensionName()
   {
      return this.targetDimensionName;
   }

   /**
    * Null for an attribute without target dimension, or when the model does not know the name.
    */
   public Dimension getTargetDimension()
   {
      if(this.targetDimensionName == null)
      {
         return null;
      }
      return this.model.getDimension(this.targetDimensionName);
   }

   public boolean isUnique()
   {
      return this.isUnique;
   }

   public void setUnique(boolean unique)
   {
      this.isUnique = unique;
   }

   public int getUniqueType()
   {
      return this.uniqueType;
   }

   public int[] getLevels()
   {
      return this.levels;
   }

   /**
    * A level already listed is not added again.
    */
   public void addLevel(int level)
   {
      for(int l : this.levels)
      {
         if(l == level)
         {
            return;
         }
      }
      int[] newLevels = new int[this.levels.length + 1];
      System.arraycopy(this.levels, 0, newLevels, 0, this.levels.length);
      newLevels[this.levels.length] = level;
      this.levels = newLevels;
   }

   public String toString()
   {
      return getName();
   }
}
