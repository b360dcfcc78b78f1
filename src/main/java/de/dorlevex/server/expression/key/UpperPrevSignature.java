/*
 * Declares UPPERPREV with a single key parameter and creates an UpperPrevFunction, which returns
 * keys of that parameter's type.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class UpperPrevSignature extends BasicKeySignature {

  @Override
  public String getName() {
    return "UPPERPREV";
  }

  public Function create(Model model) {
    return new UpperPrevFunction(model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {Expression.TYPE_KEY};
  }

}
