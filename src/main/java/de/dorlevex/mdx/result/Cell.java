/*
 * Holds one computed cell: its raw value, a formatted value and a format string, with
 * getPropertyValue choosing among them by property name.
 */
package de.dorlevex.mdx.result;

public class Cell
{
  private Object value;
  
  private Object formatted;
  
  private String formatString;
  
  public Cell(Object value, Object formatted, String formatString)
  {
    this.value = value;
    this.formatted = formatted;
    this.formatString = formatString;
  }
  
  public boolean isNull()
  {
    // A cell counts as null only when its raw value is null, whatever the formatted value holds.
    if (value == null) {
      return true;
    }
    return false;
  }
  
  public Object getPropertyValue(String cellPropLong)
  {
    // Names must match exactly, case included; any other name, such as DATATYPE, yields null.
    if (cellPropLong.equals(Property.VALUE.name)) {
      return value;
    }
    if (cellPropLong.equals(Property.FORMATTED_VALUE.name)) {
      return formatted;
    }
    if (cellPropLong.equals(Property.FORMAT_STRING.name)) {
      return formatString;
    }
    return null;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public Object getFormattedValue()
  {
    return formatted;
  }
  
  public String getFormatString()
  {
    return formatString;
  }
  
  public String getDataType()
  {
    return null;
  }
}
