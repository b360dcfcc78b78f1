package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

/**
 * Fails the evaluation with an IOlapException carrying the first value of parameter 0 as its
 * message, e.g. IIF( x < 0, ERROR( 'negative' ), x ). CATCH( ..., fallback ) takes the failure up.
 * It fits every type and is never folded, so parsing never fails because of it.
 */
public class ErrorFunction extends FunctionImpl {

	public ErrorFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		String message = ExpressionHelper.evalString(process, getParameter(0), matrix, filter);
		throw new IOlapException(message == null ? "ERROR" : message);
	}

	public ExpressionType calcReturnType() {
		return TYPE_ALL;
	}

	public boolean isConstant() {
		return false;
	}
}
