/*
 * Describes the AVGKEY function, which takes keys and a numeric expression and creates an
 * AvgKeyFunction bound to this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AvgKeySignature extends SignatureImpl {

  public AvgKeySignature() {
    super();
  }

  public String getName() {
    return "AVGKEY";
  }

  public Function create(Model model) {
    return new AvgKeyFunction(model, this);
  }

  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_NUMBER };
  }
}
