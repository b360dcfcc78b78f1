/*
 * Implements inequality as the negation of EqualFunction. calc wraps the inherited equality
 * iterator in NotFunction.NotIterator, and optimize turns operands that are equal after
 * optimization into constant FALSE.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class UnequalFunction extends EqualFunction {

	// --------------------------------------------------------------------------
	public UnequalFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		Iterator<?> iterator = super.calc(process, context, filter);
		// Each equality value is negated as the caller iterates; nothing is evaluated up front.
		return new NotFunction.NotIterator(iterator);
	}

	// --------------------------------------------------------------------------
	@Override
	public Expression optimize(IOlapProcess process) throws IOlapException {
		Expression exp1 = getParameter(0).optimize(process);
		Expression exp2 = getParameter(1).optimize(process);
		// Both operands are optimized only for this comparison. When they are equal the result is
		// constant FALSE. Otherwise EqualFunction's optimize works on the stored parameters.
		if (exp1.equals(exp2)) {
			return new ConstValueExpression(getModel(), Boolean.FALSE);
		}
		return super.optimize(process);
	}
}
