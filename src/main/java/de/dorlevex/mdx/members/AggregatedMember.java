/*
 * Represents a member that stands for a list of aggregation keys, built either around one Key or
 * from a dimension, name and caption. Each getter prefers the explicitly given name, caption or
 * dimension, then falls back to the Key, and otherwise returns a fixed default. Parent, ascendant
 * and descendant navigation always return null. The key list is the caller's own list and is
 * changed in place by the add and remove methods.
 */
package de.dorlevex.mdx.members;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.util.MdxUtil;

import java.util.List;

public class AggregatedMember extends BasicMember
{
  /**
   * Null when the dimension form of the constructor is used; most getters then take their default
   * branch.
   */
  private Key key;
  
  private Dimension dimension;
  
  private String name;
  
  private String caption;
  
  /**
   * Held by reference: addAggregationKey and removeAggregationKey change the list passed to the
   * constructor, and getAggregationKeys returns that same list, so it must be non-null and mutable
   * for those calls.
   */
  private List<Key> keys;
  
  public AggregatedMember(Key key, List<Key> keys)
  {
    this.key = key;
    this.keys = keys;
  }
  
  public AggregatedMember(Dimension dimension, String name, String caption, List<Key> keys)
  {
    this.dimension = dimension;
    this.name = name;
    // A null caption falls back to the name, so getCaption returns the name for a keyless member.
    this.caption = caption == null ? name : caption;
    this.keys = keys;
  }
  
  public Key getKey()
  {
    return key;
  }
  
  @Override
  public int countChildren() throws IOlapException
  {
    if (key == null) {
      return 0;
    }
    return key.countChildren();
  }
  
  public String getName() throws IOlapException
  {
    if (name != null) {
      return name;
    }
    if (key != null) {
      return key.getName();
    }
    return null;
  }
  
  public String getCaption() throws IOlapException
  {
    if (caption != null) {
      return caption;
    }
    if (key != null) {
      return key.getCaption();
    }
    return null;
  }
  
  public Dimension getDimension()
  {
    if (dimension != null) {
      return dimension;
    }
    if (key != null) {
      return key.getDimension();
    }
    return null;
  }
  
  public int getLevelNumber() throws IOlapException
  {
    if (key != null) {
      return key.getLevel();
    }
    // Keyless members report level number 1 here, while getLevel returns null for them, so
    // BasicMember's LEVEL_NUMBER property reports 0.
    return 1;
  }
  
  public String getParentUniqueName() throws IOlapException
  {
    if (key != null)
    {
      Key parent = key.getParent();
      if (parent != null) {
        return parent.getUniqueName();
      }
    }
    return null;
  }
  
  public String getUniqueName()
  {
    if (key != null) {
      return key.getUniqueName();
    }
    // Keyless members need a dimension here: the result is its unique name, a dot, then the name
    // as quoted by MdxUtil.quoteMdxIdentifier.
    return getDimension().getUniqueName() + "." + MdxUtil.quoteMdxIdentifier(name);
  }
  
  public Member getAscendant()
    throws IOlapException
  {
    return null;
  }
  
  public Member getDescendant()
    throws IOlapException
  {
    return null;
  }
  
  public Member getParent()
    throws IOlapException
  {
    return null;
  }
  
  public void addAggregationKey(Key key)
  {
    keys.add(key);
  }
  
  public void removeAggregationKey(Key key)
  {
    keys.remove(key);
  }
  
  public List<Key> getAggregationKeys()
  {
    return keys;
  }
  
  public Level getLevel()
    throws IOlapException
  {
    if (key == null) {
      return null;
    }
    return key.getDimension().getLevel(key.getLevel());
  }
  
  public String getDescription()
  {
    if (key != null) {
      return key.getDescription();
    }
    return null;
  }
  
  public boolean isVisible()
  {
    if (key != null) {
      return key.isVisible();
    }
    return true;
  }
}
