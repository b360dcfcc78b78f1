/*
 * Declares PREV with a key parameter followed by integer distance and count, in the order
 * PrevFunction reads them. Distance and count both default to 1.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class PrevSignature extends BasicKeySignature {

  @Override
  public String getName() {
    return "PREV";
  }

  public Function create(Model model) {
    return new PrevFunction(model, this);
  }

  @Override
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] {Expression.TYPE_KEY, Expression.TYPE_INTEGER, Expression.TYPE_INTEGER};
  }

  @Override
  public Object[] getDefaultValues() {
    return new Object[] {null, new Long(1), new Long(1)};
  }

}
