/*
 * Represents a member tied to an Expression, built either around one Key or from a dimension, name
 * and caption. Getters prefer the explicit name, caption or dimension, then the Key, and otherwise
 * return a fixed default such as zero children, level number 1 or visible. Navigation to parent,
 * ascendant or descendant always returns null.
 */
package de.dorlevex.mdx.members;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.util.MdxUtil;

public class ExpressionMember extends BasicMember
{
  /**
   * Null for members made with the dimension constructor; getLevel, getDescription and
   * getParentUniqueName then return null.
   */
  private Key key;
  
  private Dimension dimension;
  
  private String name;
  
  private String caption;
  
  /**
   * Exposed unchanged through getExpression; no method in this class evaluates it.
   */
  private Expression expression;
  
  public ExpressionMember(Key key, Expression expression)
  {
    this.key = key;
    this.expression = expression;
  }
  
  public ExpressionMember(Dimension dimension, String name, String caption, Expression expression)
  {
    this.dimension = dimension;
    this.name = name;
    // A null caption falls back to the name, so a keyless member with a name always has a caption.
    this.caption = caption == null ? name : caption;
    this.expression = expression;
  }
  
  public Key getKey()
  {
    return key;
  }
  
  public int countChildren()
    throws IOlapException
  {
    if (key == null) {
      return 0;
    }
    return key.countChildren();
  }
  
  public String getName()
    throws IOlapException
  {
    if (name != null) {
      return name;
    }
    if (key != null) {
      return key.getName();
    }
    return null;
  }
  
  public String getCaption()
    throws IOlapException
  {
    if (caption != null) {
      return caption;
    }
    if (key != null) {
      return key.getCaption();
    }
    return null;
  }
  
  /**
   * The explicit dimension wins over the key's, and a keyless member's unique name is built from
   * it.
   */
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
  
  public int getLevelNumber()
    throws IOlapException
  {
    if (key != null) {
      return key.getLevel();
    }
    // Keyless members report level 1 here even though getLevel returns null, so BasicMember reads
    // LEVEL_NUMBER as 0 for them.
    return 1;
  }
  
  public String getParentUniqueName()
    throws IOlapException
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
    // Keyless members need a dimension here: its unique name, a dot, then the name as quoted by
    // MdxUtil.quoteMdxIdentifier.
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
  
  public Expression getExpression()
  {
    return expression;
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
