/*
 * Supplies identity and property lookup shared by member implementations. Equality, hash code and
 * text all come from getUniqueName, so two members with the same unique name are equal whatever
 * their class. getProperty maps standard property names to the member's own getters and otherwise
 * asks the Key for an attribute.
 */
package de.dorlevex.mdx.members;

import de.dorlevex.mdx.result.Property;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;

public abstract class BasicMember
  implements Member
{
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Member)) {
      return false;
    }
    Member other = (Member)obj;
    return getUniqueName().equals(other.getUniqueName());
  }
  
  public int hashCode()
  {
    return getUniqueName().hashCode();
  }
  
  public String toString()
  {
    return getUniqueName();
  }
  
  public Object getProperty(String name)
    throws IOlapException
  {
    // Names match ignoring case, so "member_caption" also selects MEMBER_CAPTION; MEMBER_VALUE
    // returns the caption too.
    if (name.equalsIgnoreCase(Property.MEMBER_UNIQUE_NAME.name)) {
      return getUniqueName();
    }
    if (name.equalsIgnoreCase(Property.MEMBER_CAPTION.name)) {
      return getCaption();
    }
    if (name.equalsIgnoreCase(Property.MEMBER_VALUE.name)) {
      return getCaption();
    }
    if (name.equalsIgnoreCase(Property.CHILDREN_CARDINALITY.name)) {
      return Integer.valueOf(countChildren());
    }
    if (name.equalsIgnoreCase(Property.PARENT_UNIQUE_NAME.name)) {
      return getParentUniqueName();
    }
    // LEVEL_NUMBER comes from the level's depth, not from getLevelNumber, and a member without a
    // level reports 0.
    if (name.equalsIgnoreCase(Property.LEVEL_NUMBER.name))
    {
      Level level = getLevel();
      if (level == null) {
        return Integer.valueOf(0);
      }
      return Integer.valueOf(level.getDepth());
    }
    if (name.equalsIgnoreCase(Property.LEVEL_UNIQUE_NAME.name))
    {
      Level level = getLevel();
      if (level == null) {
        return null;
      }
      return level.getUniqueName();
    }
    // Names outside the standard set are read as Key attributes; a keyless member yields null, and
    // an attribute that is itself a Key is replaced by that Key's caption.
    Key key = getKey();
    if (key == null) {
      return null;
    }
    Object value = key.getAttribute(name);
    if ((value instanceof Key))
    {
      Key target = (Key)value;
      value = target.getCaption();
    }
    return value;
  }
}
