/*
 * Declares TIMESTAMP with a single string parameter, the format, and builds a TimestampFunction
 * for the given model.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class TimestampSignature extends SignatureImpl {

  public String getName() {
    return "TIMESTAMP";
  }

  public Function create(Model model) {
    return new TimestampFunction(model, this);
  }

  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {
    		Expression.TYPE_STRING,
	};
  }

}
