package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

/**
 * Returns the values of parameter 0, or one null when it yields none. So FIRST( EMPTYASNULL( x ) )
 * always gives exactly one value, which keeps key/text pairs aligned.
 */
public class EmptyAsNullFunction extends FunctionImpl {

	public EmptyAsNullFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> result = getParameter(0).calc(process, matrix, filter);
		if (!result.hasNext()) {
			return createNullResult();
		}
		return result;
	}

	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	public boolean isConstant() {
		return allParametersAreConstant();
	}
}
