/*
 * Base for dimension members whose id, level and dimension come from subclasses. Attribute values
 * are read through getAttributes, which yields nothing here, and linking and adding attributes do
 * nothing here. As a result, getAttribute returns null and getCaption falls back to the id until a
 * subclass supplies values. getCaption resolves its text once through the dimension's default text
 * attribute and caches it.
 */
package de.dorlevex.server.model.dimension;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MdxUtil;

import java.util.Iterator;

import org.apache.commons.collections.iterators.EmptyIterator;

/**
 * Base-class for all keys.
 */
public abstract class BasicKeyImpl implements Key
{
   /** Empty Array, to return when no attributes are defined */
   public static final String[] EMPTY_NAMES = new String[0];
   
   /** Empty Array, to return when no attributes are defined */
   public static final Object[] EMPTY_ATTRIBUTES = new Object[0];
   
   /** Default text to display for this key */
   private String defaultText = null;
     
   /**
    * A key at level 0 is the root.
    */
   public boolean isRoot() throws IOlapException
   {
      if(getLevel() == 0)
      {
         return true;
      }
      return false;
   }

   public String[] getAttributeNames()
   {
      return EMPTY_NAMES;
   }
   
   public Iterator<Object> getAttributes(String dim) throws IOlapException
   {
      return EmptyIterator.INSTANCE;
   }
   
   public void addLink(String dim, Dimension source, String context, String attribute, IOlapProcess process) throws IOlapException
   {
      // Default implementation: Not supported in this class...
   }
   
   /**
    * Forwards to the other addLink, passing the linked key's dimension and using its id as the
    * context; a null link is ignored.
    */
   public void addLink(String dim, Key link, String attribute, IOlapProcess process) throws IOlapException
   {
      if(link != null)
      {
         addLink(dim, link.getDimension(), link.getId(), attribute, process);
      }
   }
   
   public void addAttribute(String dim, Object value) throws IOlapException
   {
      // Default implementation: Not supported in this class...
   }

   /**
    * Returns the first non-null value among the attribute's values, or null when there is none.
    */
   public final Object getAttribute(String dim) throws IOlapException
   {
      Iterator<Object> i = getAttributes(dim);
      while(i.hasNext())
      {
         Object value = i.next();
         if(value != null)
         {
            return value;
         }
      }
      return null;
   }

   /**
    * Computed on the first call and then kept, so later attribute changes do not change the
    * caption. When no default text attribute is configured, or its value is null, the id is used;
    * otherwise the value's toString is used.
    */
   public final String getCaption() throws IOlapException
   {
      if(this.defaultText == null)
      {
         if(getDimension().getDefaultTextAttribute() != null)
         {
            Object text = this.getAttribute(getDimension().getDefaultTextAttribute());
            if(text == null)
            {
               this.defaultText = getId();
            }
            else
            {
               this.defaultText = text.toString();
            }
         }
         else
         {
            this.defaultText = getId();
         }
      }
      return this.defaultText;
   }
   
   public final String getUniqueName()
   {
      Dimension dimension = getDimension();
      // A key's unique name extends its dimension's unique hierarchy name with the quoted key id.
      return dimension.getUniqueHierarchyName() + "." + MdxUtil.quoteMdxIdentifier(getId());
   }
   
   public String getName()
   {
      return getId();
   }
   
   public String toString()
   {
      return getDimension().getName() + ":'" + getId() + "'";
   }
}
