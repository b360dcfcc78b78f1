/*
 * Describes the LEVELOF function: its name, a factory that builds a LevelOfFunction bound to the
 * given model, and a single key-typed parameter.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class LevelOfSignature extends SignatureImpl {

  public String getName() {
    return "LEVELOF";
  }

  public Function create(Model model) {
    return new LevelOfFunction(model, this);
  }

  /**
   * Builds a fresh array per call, so a caller that changes the returned array does not affect
   * later calls.
   */
  public ExpressionType[] getParameterTypes() {
      return new ExpressionType[] {
    		  Expression.TYPE_KEY,
	};
  }

}
