/*
 * Identifies a mapping by dimension, level, optional attribute name and optional key id. Only the
 * key's id is kept, and getKey looks the key up again in the dimension. equals, compareTo and
 * hashCode all use the same four fields, so keys agree in hash maps and sorted collections.
 * hashCode and toString cache their results in mutable fields.
 */
package de.dorlevex.server.model.cube.mapping;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;

/**
 * Immutable key of a mapping
 *
 */
public class MappingKey implements Comparable<MappingKey>
{
  private final Dimension dimension;
  private final int level;
  private final String attribute;
  private final String id;
  /**
   * Cached hash code, where 0 means not yet computed; a hash that really is 0 is therefore
   * recomputed on every call.
   */
  private int hc;
  private String name;

  public static final MappingKey create(Dimension dimension, Key key, int level, String attributeName)
  {
    return new MappingKey(dimension, key, level, attributeName);
  }

  private MappingKey(Dimension dimension, Key key, int level, String attribute)
  {
    this.dimension = dimension;
    this.level = level;
    this.attribute = attribute;
    // A null key is allowed and gives a null id.
    this.id = (key == null) ? null : key.getId();
  }

  public Dimension getDimension()
  {
    return dimension;
  }

  public int getLevel()
  {
    return level;
  }

  public String getAttribute()
  {
    return attribute;
  }

  public String getId()
  {
    return id;
  }

  /**
   * Returns null for a key built without a Key, and throws IOlapError when the dimension no longer
   * finds the stored id.
   */
  public Key getKey() throws IOlapException
  {
    if (id == null)
    {
      return null;
    }
    Key key = dimension.findKey(null, id);
    if (key == null)
    {
      throw new IOlapError("Unknown mapped key " + id);
    }
    return key;
  }

  @SuppressWarnings("boxing")
  public boolean equals(final Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    // Any non-null argument must be a MappingKey; other types fail this cast.
    MappingKey mkey = (MappingKey) obj;
    if (level != mkey.level)
    {
      return false;
    }
    if (!dimension.equals(mkey.dimension))
    {
      return false;
    }
    if (!equals(attribute, mkey.attribute))
    {
      return false;
    }
    if (!equals(id, mkey.id))
    {
      return false;
    }
    return true;
  }

  public int compareTo(MappingKey obj)
  {
    assert (obj != null);
    int c;
    // Order is by level, then dimension, then attribute, then id, so level 1 sorts before level 2
    // whatever the dimension.
    c = level - obj.level;
    if (c != 0)
    {
      return c;
    }
    c = dimension.compareTo(obj.dimension);
    if (c != 0)
    {
      return c;
    }
    c = compareTo(attribute, obj.attribute);
    if (c != 0)
    {
      return c;
    }
    c = compareTo(id, obj.id);
    if (c != 0)
    {
      return c;
    }
    return 0;
  }

  private boolean equals(String x, String y)
  {
    if ((x == null) && (y == null))
    {
      return true;
    }
    if ((x != null) && (y != null))
    {
      return x.equals(y);
    }
    return false;
  }

  /**
   * Null sorts before any string; two nulls are equal.
   */
  private int compareTo(String x, String y)
  {
    if ((x == null) && (y == null))
    {
      return 0;
    }
    if (x == null)
    {
      return -1;
    }
    if (y == null)
    {
      return 1;
    }
    return x.compareTo(y);
  }

  public int hashCode()
  {
    if (hc != 0)
    {
      return hc;
    }
    // Starts from the dimension hash plus the level and XORs in the attribute and id hashes when
    // present; null fields leave the value unchanged.
    hc = dimension.hashCode() + level;
    if (attribute != null)
    {
      hc = hc ^ attribute.hashCode();
    }
    if (id != null)
    {
      hc = hc ^ id.hashCode();
    }
    return hc;
  }

  public String toString()
  {
    if (name == null)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append("[");
      buffer.append(dimension);
      // Level -1 is left out of the name, so a key with only an attribute prints as
      // "[dim;A=color]".
      if (level != -1)
      {
        buffer.append(";L=");
        buffer.append(level);
      }
      if (attribute != null)
      {
        buffer.append(";A=").append(attribute);
      }
      if (id != null)
      {
        buffer.append(";I=");
        buffer.append(id);
      }
      buffer.append("]");
      name = buffer.toString();
    }
    return name;
  }
}
