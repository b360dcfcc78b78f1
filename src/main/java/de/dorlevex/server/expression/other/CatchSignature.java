/*
 * Describes the CATCH function, which takes a main expression and a fallback of any type, and
 * creates a CatchFunction bound to this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class CatchSignature extends SignatureImpl {

  public CatchSignature() {
    super();
  }

  public String getName() {
    return "CATCH";
  }

  public Function create(Model model) {
    return new CatchFunction(model, this);
  }

  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] { Expression.TYPE_ANY, Expression.TYPE_ANY };
  }
}
