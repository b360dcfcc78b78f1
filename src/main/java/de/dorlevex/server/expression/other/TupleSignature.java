/*
 * Declares TUPLE with no fixed parameters and TYPE_KEY as the open parameter type, and builds a
 * TupleFunction for the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class TupleSignature extends SignatureImpl {

  public String getName() {
    return "TUPLE";
  }

  public Function create(Model model) {
    return new TupleFunction(model, this);
  }

  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {
    };
  }

  public ExpressionType getOpenParameterType() {
	    return Expression.TYPE_KEY;
  }

}
