/*
 * Declares SUCC with a key, an integer level and integer distance and count, in the order
 * SuccFunction reads them. Distance and count default to 1, while the level's default entry is
 * null.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SuccSignature extends BasicKeySignature {

  @Override
  public String getName() {
    return "SUCC";
  }

  public Function create(Model model) {
    return new SuccFunction(model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {
        Expression.TYPE_KEY, Expression.TYPE_INTEGER, Expression.TYPE_INTEGER, Expression.TYPE_INTEGER
    };
  }

  @Override
  public Object[] getDefaultValues() {
    return new Object[] {null, null, new Long(1), new Long(1)};
  }

  
}
