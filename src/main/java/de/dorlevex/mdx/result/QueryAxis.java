/*
 * Holds one query axis as given: its expression, a non-empty flag and the requested member
 * property names, all fixed at construction and read through getters.
 */
package de.dorlevex.mdx.result;

import de.dorlevex.mdx.expression.Expression;

public class QueryAxis
{
  private Expression expression;
  
  private boolean nonEmpty;
  
  private String[] properties;
  
  public QueryAxis(Expression expression, boolean nonEmpty, String[] properties)
  {
    this.expression = expression;
    this.nonEmpty = nonEmpty;
    this.properties = properties;
  }
  
  public Expression getExpression()
  {
    return expression;
  }
  
  public boolean isNonEmpty()
  {
    return nonEmpty;
  }
  
  public String[] getProperties()
  {
    return properties;
  }
}
