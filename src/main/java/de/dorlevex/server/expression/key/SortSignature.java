/*
 * Declares SORT with parameters for the keys, the sort value, an integer limit and a boolean
 * reverse flag, in SortFunction's order. The limit defaults to 0, which means no truncation, and
 * reverse defaults to ascending order.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SortSignature extends BasicKeySignature {

  @Override
  public String getName() {
    return "SORT";
  }

  public Function create(Model model) {
    return new SortFunction(model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {
        Expression.TYPE_KEY, Expression.TYPE_VALUE, Expression.TYPE_INTEGER, Expression.TYPE_BOOLEAN
    };
  }

  @Override
  public Object[] getDefaultValues() {
    return new Object[] {null, null, new Long(0), Boolean.FALSE};
  }

  
}
