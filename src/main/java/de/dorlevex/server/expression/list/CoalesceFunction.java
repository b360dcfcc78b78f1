/*
 * Returns the first non-null value found among the parameters, and types the result as the common
 * supertype of all parameter types.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.SingleValueIterator;

import java.util.Iterator;

public class CoalesceFunction extends BasicListFunction {

	public CoalesceFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// Parameters are evaluated in order, and all values of one parameter are scanned before
		// the next is tried. Parameters after the first hit are never evaluated.
		for (int n = 0; n < countParameters(); n++) {
			Iterator<?> result = getParameter(n).calc(process, matrix, filter);
			while (result.hasNext()) {
				Object value = result.next();
				if (value != null) {
					return new SingleValueIterator<Object>(value);
				}
			}
		}
		// Also reached when there are no parameters, or when every value is null or absent.
		return createNullResult();
	}

	@Override
	public ExpressionType calcReturnType() {
		// Types are folded pairwise, so A, B, C give getSuperType(getSuperType(A, B), C).
		if (countParameters() > 0) {
			ExpressionType returnType = getParameter(0).getReturnType();
			for (int n = 1; n < countParameters(); n++) {
				returnType = ExpressionHelper.getSuperType(returnType,
						getParameter(n).getReturnType());
			}
			return returnType;
		}
		return TYPE_ANY;
	}

}
