/*
 * Lists the standard cell and member property names, each paired with the expression type of its
 * value. Cells and members compare incoming names against the name field, and lookup finds a
 * constant by that name.
 */
package de.dorlevex.mdx.result;

import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;

public enum Property
{
  DATATYPE("DATATYPE", Expression.TYPE_STRING), 
  VALUE("VALUE", Expression.TYPE_VALUE), 
  FORMATTED_VALUE("FORMATTED_VALUE", Expression.TYPE_VALUE), 
  FORMAT_STRING("FORMAT_STRING", Expression.TYPE_STRING), 
  DISPLAY_INFO("DISPLAY_INFO", Expression.TYPE_STRING), 
  CHILDREN_CARDINALITY("CHILDREN_CARDINALITY", Expression.TYPE_INTEGER), 
  DEPTH("DEPTH", Expression.TYPE_INTEGER), 
  PARENT_UNIQUE_NAME("PARENT_UNIQUE_NAME", Expression.TYPE_STRING), 
  MEMBER_UNIQUE_NAME("MEMBER_UNIQUE_NAME", Expression.TYPE_STRING), 
  MEMBER_VALUE("MEMBER_VALUE", Expression.TYPE_STRING), 
  MEMBER_CAPTION("MEMBER_CAPTION", Expression.TYPE_STRING), 
  LEVEL_NUMBER("LEVEL_NUMBER", Expression.TYPE_INTEGER), 
  LEVEL_UNIQUE_NAME("LEVEL_UNIQUE_NAME", Expression.TYPE_STRING);
  
  /**
   * Equal to the constant's own identifier for every entry.
   */
  public String name;
  
  private ExpressionType type;
  
  private Property(String name, ExpressionType type)
  {
    this.name = name;
    this.type = type;
  }
  
  public String getName()
  {
    return name;
  }
  
  public ExpressionType getType()
  {
    return type;
  }
  
  /**
   * Scans the constants in declaration order with a case-sensitive match on name, so "VALUE" finds
   * VALUE but "value" returns null.
   */
  public static Property lookup(String prop, boolean shortLabel)
  {
    Property[] properties;
    int length = (properties = values()).length;
    for (int i = 0; i < length; i++)
    {
      Property property = properties[i];
      if (property.name.equals(prop)) {
        return property;
      }
    }
    return null;
  }
}
