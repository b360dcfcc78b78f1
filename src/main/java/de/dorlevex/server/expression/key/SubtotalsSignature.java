/*
 * Declares SUBTOTALS with a single key parameter and creates a SubtotalsFunction bound to this
 * signature. That function interleaves the parameter's keys with their ancestors.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SubtotalsSignature extends BasicKeySignature {

  @Override
  public String getName() {
    return "SUBTOTALS";
  }

  public Function create(Model model) {
    return new SubtotalsFunction(model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {Expression.TYPE_KEY};
  }

}
