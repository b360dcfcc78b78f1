/*
 * Returns, for each parameter in order, the name of its declared return type, without evaluating
 * any parameter, so the result depends only on how the expression was built.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReturnTypeFunction extends FunctionImpl {

  public ReturnTypeFunction(Model model, Signature signature) {
    super(model, signature);
  }

  /**
   * One string per parameter; with no parameters the iterator is empty. Process, matrix and filter
   * are not used.
   */
  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) {
	  List<String> result = new ArrayList<String>();
      for (int n = 0; n < countParameters(); n++) {
    	  ExpressionType returnType = getParameter(n).getReturnType();
    	  result.add(returnType.getName());
      }
      return result.iterator();
  }

  public ExpressionType calcReturnType() {
      return TYPE_STRING;
  }

  public boolean isConstant() {
      return allParametersAreConstant();
  }
}
