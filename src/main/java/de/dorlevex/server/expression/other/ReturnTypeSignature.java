/*
 * Declares RETURNTYPE with no fixed parameters and TYPE_ANY as the open parameter type, and builds
 * a ReturnTypeFunction for the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ReturnTypeSignature extends SignatureImpl {

  public String getName() {
    return "RETURNTYPE";
  }

  public Function create(Model model) {
    return new ReturnTypeFunction(model, this);
  }

  @Override
  public ExpressionType getOpenParameterType() {
	return Expression.TYPE_ANY;
  }
  
  public ExpressionType[] getParameterTypes() {
    ExpressionType result[] = { };
    return result;
  }

}
