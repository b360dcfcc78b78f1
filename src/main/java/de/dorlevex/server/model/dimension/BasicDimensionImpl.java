/*
 * Holds the shared state of a dimension: its model, naming, attributes, per-depth levels, read and
 * write grant expressions and a synchronizing flag, while key storage and key counting are left to
 * subclasses. Attributes are declared through addAttribute, which checks a redefinition against
 * the earlier signature before appending. Levels are grown by setDepth and named by setLevelName,
 * and addMissingLevelNames fills any gaps afterwards. checkGrant evaluates the grant expressions
 * for a key under a per-thread security flag and can remember each answer per key, user and mode.
 * synchronize delegates to reloadKeys, and commit and rollback both end a synchronization by
 * clearing the flag.
 */
package de.dorlevex.server.model.dimension;

import de.dorlevex.btree.impl.ArrayHelper;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Hierarchy;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentSet;
import de.dorlevex.server.util.MdxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstraction of all dimension types.
 */
public abstract class BasicDimensionImpl implements Dimension
{
   /** Model containing this dimension */
   private Model model = null;
   
   /** Internal name of the dimension */
   private String name = null;
   
   /** User-defined caption of the dimension */
   private String caption = null;
   
   /** Fact-Key-Identifier */
   private String identifier;
   
   /** Is this a dimension containing facts? */
   private boolean isFactDimension;
   
   /** Type of dimension instances */
   private ExpressionType expressionType;
   
   /** Default attribute to use as long as a caption is missing */
   private String defaultTextAttribute;
   
   /** Default attribute to use for naming bookmarks */
   private String bookmarkAttribute;
   
   /** Visibility state of this dimension */
   private boolean isVisible = true;
   
   /** Description for this dimension */
   private String description;
   
   /** Cached hashCode for dimensions */
   private int hashCode = 0;
   
   /** Is this dimension currently synchronizing? */
   private boolean isSynchronizing = false;
   
   /** Array of defined attributes */
   private Attribute[] attributes = new Attribute[0];
   
   /** Array of levels of a hierarchy */
   private BasicLevelImpl[] levels = new BasicLevelImpl[0];
   
   /** Hierarchy of dimension */
   private Hierarchy hierarchy;
   
   /** List of read grant expressions */
   private List<Expression> readGrants = new ArrayList<Expression>();
   
   /** List of write grant expressions */
   private List<Expression> writeGrants = new ArrayList<Expression>();
   
   /** Cache of last access per user */
   private Set<String> grantCache = null;
   
   /** Depth of dimension */
   private int _depth = 0;
   
   /**
    * Per-thread switch that starts as true on every thread; while it is false, checkGrant grants
    * everything on that thread, so any grant check reached while grant expressions are being
    * evaluated returns true instead of evaluating grants again.
    */
   private static ThreadLocal<Boolean> _isSecure = new ThreadLocal<Boolean>()
   {
      protected Boolean initialValue()
      {
         return Boolean.TRUE;
      }
   };
   
   /**
    * Constructor.
    * 
    * @param model Model
    * @param name Internal name
    * @param caption User-Defined name
    * @param isFactDimension Is this a fact dimension?
    * @param identifier Member-ID for this dimension
    * @param defaultTextAttribute Name of the attribute to use when otherwise no caption is available
    * @param bookmarkAttribute Name of the attribute to use as basis for naming bookmarks
    * @param cacheAccessRules Should access-rules be cached?
    */
   public BasicDimensionImpl(Model model, String name, String caption, boolean isFactDimension, String identifier, String defaultTextAttribute, String bookmarkAttribute, boolean cacheAccessRules)
   {
      this.model = model;
      this.name = name;
      this.caption = caption;
      this.isFactDimension = isFactDimension;
      // Instances of this dimension are typed as keys, with the dimension name distinguishing the
      // type from keys of other dimensions.
      this.expressionType = new ExpressionType(name, Expression.TYPE_KEY);
      this.identifier = identifier;
      this.defaultTextAttribute = defaultTextAttribute;
      this.bookmarkAttribute = bookmarkAttribute;
      // Each dimension owns exactly one hierarchy, which reads its levels and names back from this
      // dimension.
      this.hierarchy = new BasicHierarchyImpl(this);
      
      // Without access-rule caching the cache stays null and checkGrant evaluates the grant
      // expressions on every call; the set is synchronized so calls from several threads can query
      // and add to it together.
      if(cacheAccessRules)
      {
         this.grantCache = Collections.synchronizedSet(new AutoPersisitentSet<String>(null));
      }
   }
   
   public boolean isFactDimension()
   {
      return this.isFactDimension;
   }
   
   public Model getModel()
   {
      return this.model;
   }
   
   public String getIdentifier()
   {
      return this.identifier;
   }
   
   public final String getName()
   {
      return this.name;
   }
   
   public String getUniqueName()
   {
      return MdxUtil.quoteMdxIdentifier(this.name);
   }
   
   /**
    * Falls back to the internal name when no caption was given.
    */
   public String getCaption()
   {
      if(this.caption != null)
      {
         return this.caption;
      }
      return getName();
   }
   
   public String getUniqueHierarchyName()
   {
      // The dimension's quoted unique name appears twice, joined by a dot, which is the same form
      // BasicHierarchyImpl.getUniqueName builds.
      return getUniqueName() + "." + getUniqueName();
   }
   
   public ExpressionType getExpressionType()
   {
      return this.expressionType;
   }
   
   /**
    * Equality is identity, so two instances with the same name are unequal; hashCode still derives
    * from the name, which keeps identical objects on identical hashes.
    */
   public boolean equals(Object other)
   {
      if (other == this)
         return true;
      return false;
   }
   
   /**
    * Orders dimensions by internal name; a null argument sorts before this dimension.
    */
   public int compareTo(Dimension otherDimension)
   {
      if(otherDimension == null)
      {
         return 1;
      }
      return this.getName().compareTo(otherDimension.getName());
   }
   
   public String getDefaultTextAttribute()
   {
      return this.defaultTextAttribute;
   }
   
   public String getBookmarkAttribute()
   {
      return this.bookmarkAttribute;
   }
   
   public void setDefaultTextAttribute(String defaultTextAttribute)
   {
      this.defaultTextAttribute = defaultTextAttribute;
   }
   
   /**
    * Computed from the name on first use and cached; 0 marks "not yet computed", so a name whose
    * hash is 0 is recomputed on every call, and a null name makes this throw.
    */
   public int hashCode()
   {
      if(this.hashCode == 0)
      {
         this.hashCode = this.name.hashCode();
      }
      return this.hashCode;
   }
   
   public String toString()
   {
      return getName();
   }
   
   /**
    * Declares an attribute by signature. If an attribute with this name exists, the call succeeds
    * without change only when the normalized type, the target dimension name (both null or equal)
    * and uniqueType all match; any difference raises IOlapException, and the visibility and
    * description of a redefinition are ignored. A missing name or type raises IOlapError instead.
    */
   public void addAttribute(String name, ExpressionType type, String dimensionName, boolean checkTargetDimension, int uniqueType, boolean isVisible, String description) throws IOlapException 
   {
      if(name == null)
      {
         throw new IOlapError("Unable to add attribute to dimension '" + this + "': missing attribute name");
      }
      if(type == null)
      {
         throw new IOlapError("Unable to add attribute '" + name + "' to dimension '" + this + "': missing attribute type");
      }
      // Every key subtype is normalized to TYPE_KEY, so key attributes are compared by being keys,
      // not by which dimension's key type they carry; the target dimension is only required to
      // exist when checkTargetDimension is set.
      if(type.isSubTypeOf(Expression.TYPE_KEY))
      {
         type = Expression.TYPE_KEY;
         if ((dimensionName != null) && checkTargetDimension)
         {
            Dimension targetDimension = getModel().getDimension(dimensionName);
            if(targetDimension == null)
            {
               throw new IOlapException("Unknown target-dimension '" + dimensionName + "' for attribute '" + name + "'");
            }
         }
      }
      
      // An already existing attribute must match the new definition
      BasicAttributeImpl attribute = (BasicAttributeImpl)getAttribute(name);
      if (attribute != null)
      {
         // The stored type is normalized the same way so that a stored key subtype compares equal
         // to the new TYPE_KEY.
         ExpressionType oldType = attribute.getType();
         if(oldType.isSubTypeOf(Expression.TYPE_KEY))
         {
            oldType = Expression.TYPE_KEY;
         }
         
         if (!type.equals(oldType))
         {
            throw new IOlapException("Type of attribute '" + name + "' differs from previous definition (was " + oldType + " / is " + type + ")");
         }
         
         // These three branches reject a target given on only one side and two differing target
         // names.
         String targetDimension = attribute.getTargetDimensionName();
         if ( (targetDimension == null) && (dimensionName != null) )
         {
            throw new IOlapException("Target-dimension of attribute '" + name + "' differs from previous definition");
         }
         else if ( (targetDimension != null) && (dimensionName == null) )
         {
            throw new IOlapException("Target-dimension of attribute '" + name + "' differs from previous definition");
         }
         else if ( (targetDimension != null) && (dimensionName != null) && !targetDimension.equals(dimensionName) )
         {
            throw new IOlapException("Target-dimension of attribute '" + name + "' differs from previous definition");
         }
         
         if (uniqueType != attribute.getUniqueType())
         {
            throw new IOlapException("Unique-setting of attribute '" + name + "' differs from previous definition");
         }
         
         // In der Signatur ist alles gleich: mehr laeuft nicht.
      }
      else
      {
         Log.debug("Adding attribute '" + name + "' with type " + type);

         // The attribute's unique name extends the hierarchy's unique name with the quoted
         // attribute name.
         String uniqueName = getUniqueHierarchyName() + "." +  MdxUtil.quoteMdxIdentifier(name);
         // unique type 2 marks a non-unique attribute
         boolean isUnique = (uniqueType != Dimension.UNIQUE_FALSE);
         // The ordinal is the array length before the append, so it equals the new attribute's
         // index as long as attributes are only ever appended.
         int ordinal = attributes.length;
         attribute = new BasicAttributeImpl(getModel(), ordinal, name, uniqueName, type, dimensionName, uniqueType, isUnique, isVisible, description);
         addAttribute(attribute);
      }
   }
   
   /**
    * Adds a new attribute to the dimension.
    * 
    * @param attribute Instance implementing the {@link Attribute} interface.
    */
   public void addAttribute(Attribute attribute)
   {
      // The field is reassigned with the result, which is why addAttribute(String, ...) can use
      // the old length as the new attribute's ordinal.
      this.attributes = ArrayHelper.add(Attribute.class, this.attributes, attribute);
   }
  
   /**
    * The ordinal is a direct array index; an ordinal outside the array throws
    * ArrayIndexOutOfBoundsException.
    */
   public Attribute getAttribute(int ordinal)
   {
      return this.attributes[ordinal];
   }
   
   public Attribute getAttribute(String name)
   {
      // Reading the field once makes the loop walk a single array even if addAttribute reassigns
      // the field meanwhile.
      Attribute[] attributes = this.attributes;
      // Linear search returning the first name match; a null or unknown name yields null.
      for(Attribute attribute : attributes)
      {
         if(attribute.getName().equals(name))
         {
            return attribute;
         }
      }
      
      return null;
   }
   
   public Attribute[] getAttributes()
   {
      // Returns the internal array itself, so callers see the stored attributes directly.
      return this.attributes;
   }
   
   /**
    * The attribute must already exist; an unknown name makes getAttribute return null and the call
    * fail with NullPointerException, and the attribute must be a BasicAttributeImpl for the cast.
    */
   public void addAttributeLevel(String name, int level)
   {
      BasicAttributeImpl attribute = (BasicAttributeImpl)getAttribute(name);
      attribute.addLevel(level);
   }
   
   public void setAttributeUnique(String attributeName, boolean unique)
   {
      BasicAttributeImpl attribute = (BasicAttributeImpl)getAttribute(attributeName);
      attribute.setUnique(unique);
   }
   
   /**
    * Works only for attributes created as BasicAttributeImpl; any other implementation fails the
    * cast.
    */
   public void setAttributeUnique(Attribute attribute, boolean unique)
   {
      BasicAttributeImpl _attribute = (BasicAttributeImpl)attribute;
      _attribute.setUnique(unique);
   }
   
   public void delete() throws IOlapException
   {
      // Default implementation: NOP
   }
   
   /**
    * Decides read or write access to a key by evaluating the grant expressions of that mode; a
    * write request with no matching write grant falls back to the read grants, and any exception
    * is converted to IOlapException.
    */
   public boolean checkGrant(IOlapProcess process, Matrix matrix, Filter filter, Key key, boolean write) throws IOlapException
   {
      // While the flag is off on this thread, either during grant evaluation or after
      // setSecure(false), every key is granted.
      if(!_isSecure.get())
      {
         return true;
      }
      
      // A mode with no grant expressions is unrestricted.
      List<Expression> grants = write ? this.writeGrants : this.readGrants;
      
      if(grants.size() == 0)
      {
         return true;
      }
      
      try
      {
         // Cache entries are this key plus "/true" or "/false"; for example key id K1, user u1 and
         // a write check give "K1/u1/true", stored as "K1/u1/true/false" when access was denied.
         String accessKey = key.getId() + "/" + process.getSession().getUser() + "/" + write;
         if(this.grantCache != null)
         {
            if(this.grantCache.contains(accessKey + "/true"))
            {
               return true;
            }
            if(this.grantCache.contains(accessKey + "/false"))
            {
               return false;
            }
         }

         // Security is switched off for this thread before evaluating, so checkGrant calls made by
         // the expressions return true at once.
         _isSecure.set(false);
         boolean hasAccess = false;
         // Each grant is evaluated against a filter built from the caller's filter and the key,
         // and access is granted when any grant's result contains a true value.
         Filter keyFilter = new Filter(filter, key);
         for(Expression expression : grants)
         {
            Iterator<?> result = expression.calc(process, matrix, keyFilter);
            if(BooleanHelper.containsTrue(result))
            {
               hasAccess = true;
            }
         }
         
         // Without a matching write grant, fall back to the read grants
         if(!hasAccess && write)
         {
            // Security must be switched back on first, otherwise the recursive read check would
            // return true immediately at the flag test; the recursive call also caches its own
            // answer under the read key.
            _isSecure.set(true);
            hasAccess = checkGrant(process, matrix, filter, key, false);
         }

         if(this.grantCache != null)
         {
            // A write check that fell back to the read grants caches the combined answer under the
            // write key.
            this.grantCache.add(accessKey + "/" + hasAccess);
         }

         return hasAccess;
      }
      catch(Exception ex)
      {
         throw IOlapException.convert(ex);
      }
      finally
      {
         // Restores the flag after evaluation or failure so later checks on this thread are
         // enforced again; the early return above means the flag was true on entry here.
         _isSecure.set(true);
      }
   }
   
   /**
    * Null expressions are ignored; grants accumulate in order and duplicates are kept.
    */
   public void addGrant(boolean write, Expression expression)
   {
      if(expression != null)
      {
         if(write)
         {
            this.writeGrants.add(expression);
         }
         else
         {
            this.readGrants.add(expression);
         }
      }
   }
   
   public boolean hasGrants(boolean write)
   {
      if(write)
      {
         if(this.writeGrants.size() > 0)
         {
            return true;
         }
         return false;
      }
      else
      {
         if(this.readGrants.size() > 0)
         {
            return true;
         }
         return false;
      }
   }
   
   public static boolean isSecure()
   {
      return _isSecure.get();
   }
   
   /**
    * Affects only the calling thread: setSecure(false) makes every checkGrant on that thread
    * return true until the flag is set back to true.
    */
   public static void setSecure(boolean secure) 
   {
      _isSecure.set(secure);
   }
   
   /**
    * Delegates to the overload with a null attribute, the same call canOmit uses for its global
    * check.
    */
   public int countRegisterdKeys() throws IOlapException
   {
      return countRegisterdKeys(null);
   }
   
   public final int getDepth()
   {
      return this._depth;
   }
   
   /**
    * Depth only grows, and the level array is widened to match, with the new slots left null. For
    * example, at depth 2 with two levels, setDepth(4) returns 4 with slots 2 and 3 null, and a
    * later setDepth(3) still returns 4.
    */
   public int setDepth(int depth)
   {
      this._depth = Math.max(this._depth, depth);
      if(this._depth > this.levels.length)
      {
         BasicLevelImpl[] newLevels = new BasicLevelImpl[this._depth];
         System.arraycopy(this.levels, 0, newLevels, 0, this.levels.length);
         this.levels = newLevels;
      }
      return this._depth;
   }
   
   /**
    * Widens the levels to cover the given zero-based level, rejects a non-empty name already used
    * by another level, and rejects replacing a non-empty existing name with a different one, then
    * creates the level if its slot is empty. A null or empty name never conflicts and leaves an
    * existing level unchanged; for example, after level 1 is named "Year", setLevelName(2, "Year")
    * throws.
    */
   public void setLevelName(int level, String name) throws IOlapException
   {
      setDepth(level + 1);
      
      // Name duplicate?
      if((name != null) && (name.length() > 0))
      {
         for(BasicLevelImpl oldLevel : this.levels)
         {
            // The level being set is skipped here, since comparing it with itself would report
            // re-setting its own name as a duplicate.
            if((oldLevel == null) || (oldLevel.getDepth() == level)) // the level being set is checked below
            {
               continue;
            }
            
            String oldLevelName = oldLevel.getName();
            if( (oldLevelName != null) && (oldLevelName.length() > 0) && (oldLevelName.equals(name)))
            {
               throw new IOlapException("Trying to set the same name '" + name + "' for two different levels ( " + level + ", "+ oldLevel.getDepth()  + " ) in dimension " + this.getName());
            }
         }
      }
      
      BasicLevelImpl oldLevel = this.levels[level];
      
      if ( (name != null) && (name.length() > 0) && (oldLevel != null) )
      {
         String oldLevelName = oldLevel.getName();
         if ((oldLevelName != null) && (oldLevelName.length() > 0))
         {
            if (!name.equals(oldLevelName))
            {
               throw new IOlapException("Trying to set two different names for level " + level + " in dimension " + this.getName() + " (new: " + name + " / old: " + oldLevelName + " )");
            }
         }
      }
      
      // An existing level is kept as it is, so a null name on it is not replaced here;
      // addMissingLevelNames fills such names later.
      if (oldLevel == null)
      {
         this.levels[level] = new BasicLevelImpl(this.hierarchy, level, name);
      }    
   }
   
   /**
    * Returns null both beyond the current depth and for slots that were never filled; a negative
    * depth throws ArrayIndexOutOfBoundsException.
    */
   public Level getLevel(int depth)
   {
      if(depth >= this.levels.length)
      {
         return null;
      }
      return this.levels[depth];
   }
   
   public Level getLevel(String name)
   {
      // Returns the first level whose name equals the argument, skipping empty slots and unnamed
      // levels.
      for(BasicLevelImpl level : this.levels)
      {
         if((level != null) && (level.getName() != null) && level.getName().equals(name))
         {
            return level;
         }
      }
      return null;
   }
   
   public Level[] getLevels()
   {
      // The live level array, which may hold null slots until addMissingLevelNames has run.
      return this.levels;
   }
   
   public boolean isVisible()
   {
      return isVisible;
   }
   
   public void setVisible(boolean visible)
   {
      this.isVisible = visible;
   }
   
  
   public void setDescription(String description)
   {
      this.description = description;
   }
   
   public String getDescription()
   {
      return description;
   }
   
   public boolean needsSynchronize() throws IOlapException
   {
      return false;
   }
   
   public boolean synchronize(IOlapProcess process) throws IOlapException
   {
      // The log context is pushed before reloading and popped in finally, so nesting stays
      // balanced when reloadKeys throws; the result is true whenever reloadKeys returns normally.
      Log.push(Log.debug("Synchronizing dimension '" + this.getName() + "'"));
      try
      {
         reloadKeys(process);
         return true;
      }
      finally
      {
         Log.pop();
      }
   }
   
   /**
    * Basic function for synchronize(): reloads and refreshes the internal list of keys. Default implementation is a no-op.
    */
   public void reloadKeys(IOlapProcess process) throws IOlapException
   {
      // Default implementation: NOP
   }
   
  
   public boolean prepareCommit(IOlapProcess process) throws IOlapException
   {
      // Basis-Methode: Normale Dimensionen sind VETO-frei
      return false;
   }

   public void commit(IOlapProcess process) throws IOlapException
   {
      // Commit and rollback both clear the flag, so a synchronization ends either way.
      setSynchronizing(false);
   }

   public void rollback(IOlapProcess process) throws IOlapException
   {
      setSynchronizing(false);
   }

   /**
    * Adds missing names for levels whereever possible.
    */
   public void addMissingLevelNames() throws IOlapException
   {
      // getDepth equals the level array length after setDepth, so every slot is visited. Names are
      // zero-based, for example "Sales_L0" and "Sales_L1" for a dimension named Sales; an empty
      // slot gets a new level, and an unnamed level gets the generated name.
      for (int n=0; n < getDepth(); n++)
      {
         BasicLevelImpl level = this.levels[n];
         String name = getName() + "_L" + n; // Verwendung der Null-Based-Notation
         if (level == null)
         {
            this.levels[n] = new BasicLevelImpl(this.hierarchy, n, name);
         }
         else if (level.getName() == null)
         {
            level.setName(name);            
         }
      }
   }

   /**
    * True when the non-zero absolute omitLimit is reached; otherwise true when the key count times
    * limit is below factCount. For example, with omitLimit 0, 200 keys, limit 0.5 and 120 facts,
    * 100 < 120 gives true, while 300 keys give 150 and false. An omitLimit of 0 disables the
    * absolute rule.
    */
   public boolean canOmit(String attribute, double limit, int omitLimit, int factCount) throws IOlapException
   {
      // Absolutes Limit gesetzt -> wird bei allen Dimensionen angewendet
      if ( (omitLimit != 0) && (factCount >= omitLimit) )
      {
         return true;
      }
      
      if(attribute == null)
      {
         // Globaler Check ohne Filter
         if (countRegisterdKeys() * limit < factCount)
         {
            return true;
         }
         return false;
      }
      
      if (countRegisterdKeys(attribute) * limit < factCount)
      {
         return true;
      }
      return false;
   }

   protected void setSynchronizing(boolean isSynchronizing)
   {
      // Set by subclasses; the base class only clears it, in commit and rollback.
      this.isSynchronizing = isSynchronizing;
   }

   public boolean isSynchronizing()
   {
      return this.isSynchronizing;
   }
}
