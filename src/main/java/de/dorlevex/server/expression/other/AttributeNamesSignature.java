/*
 * Describes the ATTRIBUTENAMES function, which takes a key expression and a type name and creates
 * an AttributeNamesFunction bound to this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AttributeNamesSignature extends SignatureImpl {

  public AttributeNamesSignature() {
    super();
  }

  public String getName() {
    return "ATTRIBUTENAMES";
  }

  public Function create(Model model) {
    return new AttributeNamesFunction(model, this);
  }

  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_STRING };
  }

  /**
   * The type name defaults to "Any", so a call with only the key argument filters by that type;
   * the key parameter has no default.
   */
  public Object[] getDefaultValues() {
    return new Object[] { null, "Any" };
  }
}
