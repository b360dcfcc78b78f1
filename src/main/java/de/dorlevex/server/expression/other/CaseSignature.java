/*
 * Describes the CASE function, listed in the Boolean group, and creates a CaseFunction bound to
 * this signature.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.SignatureImpl;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class CaseSignature extends SignatureImpl {

  public CaseSignature() {
    super();
  }

  public String getGroup() {
    return "Boolean";
  }

  public String getName() {
    return "CASE";
  }

  public Function create(Model model) {
    return new CaseFunction(model, this);
  }

  /**
   * The list alternates a boolean condition with a result of any type, 42 entries in all, which
   * allows up to 21 condition and result pairs. CaseFunction reads them as even and odd indexes.
   */
  public ExpressionType[] getParameterTypes() {
    return new ExpressionType[] { Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY, Expression.TYPE_BOOLEAN,
        Expression.TYPE_ANY, Expression.TYPE_BOOLEAN, Expression.TYPE_ANY };
  }

  /**
   * Each condition defaults to FALSE and each result to null, one entry per parameter type, so a
   * pair left at its defaults never has its condition hold.
   */
  public Object[] getDefaultValues() {
    return new Object[] { Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null,
        Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null,
        Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null,
        Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null, Boolean.FALSE, null,
        Boolean.FALSE, null, Boolean.FALSE, null };
  }

}
