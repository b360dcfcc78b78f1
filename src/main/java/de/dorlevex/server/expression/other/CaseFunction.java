/*
 * Evaluates parameters in pairs of condition and result, returning the result of the first pair
 * whose condition holds.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class CaseFunction extends FunctionImpl {

  public CaseFunction(Model model, Signature signature) {
    super(model, signature);
  }

  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    // Conditions are tested in order at even indexes, and only the chosen result at n + 1 is
    // evaluated. Later conditions are not evaluated once one contains true.
    for (int n = 0; n < countParameters(); n += 2) {
      if (BooleanHelper.containsTrue(getParameter(n).calc(process, matrix, filter))) {
        return getParameter(n + 1).calc(process, matrix, filter);
      }
    }
    // When no condition contains true, the result is null.
    return createNullResult();
  }

  /**
   * The return type is folded over the result parameters at odd indexes with getSuperType,
   * starting from parameter 1.
   */
  public ExpressionType calcReturnType() {
    ExpressionType type = getParameter(1).getReturnType();
    for (int n = 2; n < countParameters(); n += 2) {
      type = ExpressionHelper.getSuperType(type, getParameter(n + 1).getReturnType());
    }
    return type;
  }

  /**
   * The case is constant only when every condition and result is constant.
   */
  public final boolean isConstant() {
    return allParametersAreConstant();
  }
}
