/*
 * Wraps exactly one Key and answers every member query by delegating to it, so the key must be
 * non-null. Navigation reads the key's previous, next or parent key and wraps it in a new
 * SingleMember, returning null when there is none. Equality comes from BasicMember's unique-name
 * comparison, so such a wrapper equals any member with the same unique name.
 */
package de.dorlevex.mdx.members;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;

import java.util.Collections;
import java.util.List;

public class SingleMember extends BasicMember
{
  private Key key;
  
  public SingleMember(Key key)
  {
    this.key = key;
  }
  
  public Key getKey()
  {
    return key;
  }
  
  public List<Key> getKeys()
  {
    // Collections.singletonList gives a one-element list that cannot be added to or removed from.
    return Collections.singletonList(key);
  }
  
  public int countChildren()
    throws IOlapException
  {
    return key.countChildren();
  }
  
  public String getName()
    throws IOlapException
  {
    return key.getName();
  }
  
  public String getCaption()
    throws IOlapException
  {
    return key.getCaption();
  }
  
  public Dimension getDimension()
  {
    return key.getDimension();
  }
  
  public int getLevelNumber()
    throws IOlapException
  {
    return key.getLevel();
  }
  
  public String getParentUniqueName()
    throws IOlapException
  {
    Key parent = key.getParent();
    if (parent == null) {
      return null;
    }
    return parent.getUniqueName();
  }
  
  public String getUniqueName()
  {
    return key.getUniqueName();
  }
  
  public Member getAscendant()
    throws IOlapException
  {
    // The ascendant is the key's previous key and the descendant its next key, not its parent or
    // children.
    Key prev = key.getPrev();
    if (prev == null) {
      return null;
    }
    return new SingleMember(prev);
  }
  
  public Member getDescendant()
    throws IOlapException
  {
    Key next = key.getNext();
    if (next == null) {
      return null;
    }
    return new SingleMember(next);
  }
  
  public Member getParent()
    throws IOlapException
  {
    Key parent = key.getParent();
    if (parent == null) {
      return null;
    }
    return new SingleMember(parent);
  }
  
  public String toString()
  {
    return getUniqueName();
  }
  
  public Level getLevel()
    throws IOlapException
  {
    return key.getDimension().getLevel(key.getLevel());
  }
  
  public String getDescription()
  {
    return key.getDescription();
  }
  
  public boolean isVisible()
  {
    return key.isVisible();
  }
}
