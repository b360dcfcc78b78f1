/*
 * Evaluates a boolean OR over any number of boolean parameter expressions with three-valued logic:
 * a TRUE anywhere wins, otherwise a null seen anywhere yields the null result, otherwise the
 * result is FALSE. The two calc variants run the same scan, one evaluating parameters against a
 * Filter and one against a single Coordinate. optimize folds constant children before handing over
 * to the superclass. The function refuses to act as a fixed filter in a match-expression.
 */
package de.dorlevex.server.expression.bool;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrFunction extends BasicBooleanFunction {

	// --------------------------------------------------------------------------
	public OrFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		// Records that some parameter produced null; the scan goes on because a later TRUE still
		// decides the result. Example: values (null, FALSE, TRUE) return TRUE, while (null, FALSE)
		// return the null result.
		boolean null_ = false;
		for (int i = 0; i < countParameters(); i++) {
			Expression parameter = getParameter(i);
			Iterator<?> parameterIterator = parameter.calc(process, context, filter);
			while (parameterIterator.hasNext()) {
				Boolean b = (Boolean) parameterIterator.next();
				if (b == null) {
					null_ = true;
				} else if (b.equals(Boolean.TRUE)) {
					// Short-circuit: once one TRUE is found, the remaining values and parameters
					// are never evaluated.
					return BooleanHelper.createResult(true);
				}
			}
		}
		// With no parameters, with empty iterators or with only FALSE values, the result is FALSE.
		if (null_) {
			return createNullResult();
		} else {
			return BooleanHelper.createResult(false);
		}
	}

	// --------------------------------------------------------------------------
	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix context, Coordinate coordinate) throws IOlapException {
		// Same three-valued scan as the Filter variant, but each parameter is evaluated at the one
		// coordinate.
		boolean null_ = false;
		for (int i = 0; i < countParameters(); i++) {
			Expression parameter = getParameter(i);
			Iterator<?> parameterIterator = parameter.calc(process, context, coordinate);
			while (parameterIterator.hasNext()) {
				Boolean b = (Boolean) parameterIterator.next();
				if (b == null) {
					null_ = true;
				} else if (b.equals(Boolean.TRUE)) {
					return BooleanHelper.createResult(true);
				}
			}
		}
		if (null_) {
			return createNullResult();
		} else {
			return BooleanHelper.createResult(false);
		}
	}

	// --------------------------------------------------------------------------
	@Override
	public Filter getFixedFilter(IOlapProcess process, Model model) throws IOlapException {
		// Always throws, so an OR can never supply a fixed filter.
		throw new IOlapException("Illegal usage of function '" + this + "' in match-expression");
	}

	// --------------------------------------------------------------------------
	@Override
	public Expression optimize(IOlapProcess process) throws IOlapException {
		// A one-parameter OR is replaced by its only parameter as it stands.
		if (countParameters() == 1) {
			return getParameter(0);
		} else {
			// joinEqualParameters runs first, so the loop below works on the parameter list it
			// leaves.
			joinEqualParameters(process);
			// Check childs
			List<Expression> children = new ArrayList<Expression>();
			for (int i = 0; i < countParameters(); i++) {
				Expression expr = getParameter(i).optimize(process);
				if (expr instanceof ConstValueExpression) {
					ConstValueExpression cexpr = (ConstValueExpression) expr;
					// A constant TRUE child makes the whole OR that constant. Constant FALSE
					// children are dropped because they cannot change the result. Other constants,
					// such as null, are kept. Example: OR(x, FALSE, TRUE) becomes TRUE, and OR(x,
					// FALSE) keeps only x.
					if (cexpr.isTrue()) {
						return cexpr;
					} else if (!cexpr.isFalse()) {
						children.add(expr);
					}
				} else {
					children.add(expr);
				}
			}
			// The optimized children replace the parameters before the superclass optimization. If
			// every child was FALSE the list is empty, and calc then yields FALSE.
			setParameters(children);
			return super.optimize(process);
		}
	}
}
