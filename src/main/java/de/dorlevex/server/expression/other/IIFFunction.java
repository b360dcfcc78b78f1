/*
 * Implements an inline if. The first non-null Boolean from the condition picks the second or the
 * third parameter, and only that branch is evaluated, its result returned unchanged. A condition
 * with only nulls or no values gives the null result.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class IIFFunction extends FunctionImpl {

	public IIFFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		Iterator<Boolean> condition = (Iterator<Boolean>)getParameter(0).calc(process, executor, filter);
		// Nulls are skipped, so condition values null then false pick the third parameter.
		while(condition.hasNext()) {
			Boolean value = condition.next();
			if (Boolean.TRUE.equals(value)) {
				return getParameter(1).calc(process, executor, filter);
			} else if (Boolean.FALSE.equals(value)) {
				return getParameter(2).calc(process, executor, filter);
			}
		}
		
		return createNullResult();
		
	}

	@Override
	public ExpressionType calcReturnType() {
		// The result type is the common super type of both branches, since either may be returned.
		return ExpressionHelper.getSuperType(getParameter(1).getReturnType(), getParameter(2).getReturnType());
	}

	@Override
	public Expression optimize(IOlapProcess process) throws IOlapException {
		Expression e = getParameter(0).optimize(process); 
		if (e instanceof ConstValueExpression) {
			ConstValueExpression c = (ConstValueExpression)e;
			if (c.isTrue()) {
				return getParameter(1).optimize(process);
			} else if (c.isFalse()) {
				return getParameter(2).optimize(process);
			}
		}
		return super.optimize(process);
	}

	@Override
	public final boolean isConstant() {
		return allParametersAreConstant();
	}

}
