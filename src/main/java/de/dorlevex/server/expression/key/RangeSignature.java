/*
 * Declares RANGE with two key parameters, the start and stop keys that RangeFunction reads by
 * position. It overrides no default values.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RangeSignature extends BasicKeySignature {

  @Override
  public String getName() {
    return "RANGE";
  }

  public Function create(Model model) {
    return new RangeFunction(model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {Expression.TYPE_KEY, Expression.TYPE_KEY};
  }

}
