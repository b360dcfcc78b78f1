/*
 * Serializable named query parameter holding an array of string values. The single-value
 * constructor and setValue replace the array with one element, while addValue grows it by copying.
 */
package de.dorlevex.server;

import java.io.Serializable;

public class QueryParameter implements Serializable
{
  public static final long serialVersionUID = 1L;
  private String _name;
  private String[] _values;

  public QueryParameter(String name, String[] values)
  {
    this._name = name;
    this._values = values;
  }

  public QueryParameter(String name, String value)
  {
    this._name = name;
    this._values = new String[]{value};
  }

  public String getName()
  {
    return _name;
  }

  public String[] getValues()
  {
    return _values;
  }

  public void setValue(String value)
  {
    _values = new String[]{value};
  }

  /**
   * Copies the values into an array one longer, so [a] plus b gives [a, b]; duplicates are kept.
   */
  public void addValue(String value)
  {
    String[] newValues = new String[_values.length + 1];
    System.arraycopy(_values, 0, newValues, 0, _values.length);
    newValues[_values.length] = value;
    _values = newValues;
  }

  /**
   * A null argument returns false, so null elements are never matched.
   */
  public boolean containsValue(String value)
  {
    if (value == null)
    {
      return false;
    }
    for (int n = 0; n < _values.length; n++)
    {
      if (value.equals(_values[n]))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first value, or null for an empty array.
   */
  public String getValue()
  {
    if (_values.length == 0)
    {
      return null;
    }
    return _values[0];
  }

  /**
   * Renders as name=[v1,v2], for example region=[north,south].
   */
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(_name);
    buffer.append("=[");
    for (int n = 0; n < _values.length; n++)
    {
      if (n > 0)
      {
        buffer.append(",");
      }
      buffer.append(_values[n]);
    }
    buffer.append("]");
    return buffer.toString();
  }
}
