/*
 * Evaluates parameter 0 and, if its evaluation throws, logs the error and returns parameter 1
 * evaluated with the same process, matrix and filter.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class CatchFunction extends FunctionImpl {

  public CatchFunction(Model model, Signature signature) {
    super(model, signature);
  }

  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    try {
      // Only the call to calc is guarded. Anything thrown later, while the returned iterator is
      // being read, is not caught here.
      return getParameter(0).calc(process, matrix, filter);
    } catch (Throwable e) {
      Log.error(e);
      return getParameter(1).calc(process, matrix, filter);
    }
  }

  /**
   * The return type is the common supertype of the two parameters, because either may supply the
   * result.
   */
  public ExpressionType calcReturnType() {
    ExpressionType t0 = getParameter(0).getReturnType();
    ExpressionType t1 = getParameter(1).getReturnType();
    return ExpressionHelper.getSuperType(t0, t1);
  }

  /**
   * Not constant, because which parameter supplies the result depends on whether evaluation
   * throws.
   */
  public boolean isConstant() {
    return false;
  }
}
