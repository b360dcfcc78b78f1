/*
 * Describes the ATTRIBUTES function, which takes keys, a type name and a name pattern, and creates
 * an AttributesFunction bound to this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class AttributesSignature extends SignatureImpl {

  public AttributesSignature() {
    super();
  }

  public String getName() {
    return "ATTRIBUTES";
  }

  public Function create(Model model) {
    return new AttributesFunction(model, this);
  }

  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] { Expression.TYPE_KEY, Expression.TYPE_STRING, Expression.TYPE_STRING };
  }

  /**
   * The defaults "Any" and "*" let a call pass only the keys; the key parameter itself has no
   * default.
   */
  public Object[] getDefaultValues() {
    return new Object[] { null, "Any", "*" };
  }
}
