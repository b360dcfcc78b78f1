/*
 * Describes the CUBE function, which takes any number of key parameters and creates a CubeFunction
 * bound to this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class CubeSignature extends SignatureImpl {

  public CubeSignature() {
    super();
  }

  public String getName() {
    return "CUBE";
  }

  public Function create(Model model) {
    return new CubeFunction(model, this);
  }

  /**
   * There are no fixed parameters; the open parameter type makes every argument a key, which is
   * what CubeFunction evaluates as coordinates.
   */
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {};
  }

  public ExpressionType getOpenParameterType() {
    return Expression.TYPE_KEY;
  }
}
