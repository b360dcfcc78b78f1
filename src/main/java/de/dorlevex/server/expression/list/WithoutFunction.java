/*
 * Computes a list difference: the values of the first parameter that do not occur in the second,
 * kept in the first parameter's order and produced lazily by an inner iterator. calc evaluates
 * both parameters and passes their iterators to that iterator. The iterator loads every excluded
 * value into a set up front, then skips matching values on demand. optimize rewrites nested and
 * self-referencing forms before evaluation. The return type is the common super type of both
 * parameter types.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.RelativeLevelExpression;
import de.dorlevex.server.expression.key.HierarchizeFunction;
import de.dorlevex.server.expression.other.EmptyFunction;
import de.dorlevex.server.expression.other.EmptySignature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.AutoPersisitentSet;

import java.util.Iterator;
import java.util.Set;

public class WithoutFunction extends BasicListFunction {

	// ================================================================================================

	private class WithoutIterator implements Iterator<Object> {

		private Iterator<?> _iterator = null;

		/**
		 * Holds every excluded value. It is filled completely in the constructor before the first
		 * look-ahead, so membership tests in findNext always see the whole second list.
		 */
		private Set<Object> _set = null;

		/**
		 * Together with _hasNext this holds one value of look-ahead, so hasNext can answer without
		 * touching the source iterator.
		 */
		private Object _next = null;

		private boolean _hasNext = false;

		public WithoutIterator(final Matrix matrix, final Iterator<?> values, final Iterator<?> excluded) {
			try {
				_iterator = values;
				_set = new AutoPersisitentSet<Object>(matrix);
				while (excluded.hasNext())
					_set.add(excluded.next());
				// Primes the look-ahead; without this call hasNext would report false before the
				// first next.
				findNext();
			} catch (Exception e) {
				// Iterator construction cannot throw checked exceptions, so any failure while
				// filling the set is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNext() {
			return _hasNext;
		}

		@Override
		public Object next() {
			// Returns the prepared value and advances the look-ahead; once the source is exhausted
			// it returns null.
			Object next = _next;
			findNext();
			return next;
		}

		private void findNext() {
			try {
				Object value;
				// Skips each value found in the excluded set. Duplicates in the first list that
				// are not excluded are each passed through, e.g. values 1, 2, 1, 3 without 2 yield
				// 1, 1, 3.
				do {
					if (!_iterator.hasNext()) {
						_hasNext = false;
						_next = null;
						return;
					}
					value = _iterator.next();
				} while (_set.contains(value));
				_next = value;
				_hasNext = true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
		}

	}

	// ================================================================================================

	public WithoutFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new WithoutIterator(matrix, getParameter(0).calc(process, matrix, filter), getParameter(1).calc(
				process, matrix, filter));
	}

	@Override
	public ExpressionType calcReturnType() {
		return ExpressionHelper.getSuperType(getParameter(0).getReturnType(), getParameter(1).getReturnType());
	}

	// ================================================================================================

	@Override
	public Expression optimize(IOlapProcess process) throws IOlapException {
		// Both parameters are optimized first so the checks below compare simplified forms; if the
		// two forms are equal, the result becomes an empty function.
		Expression e1 = getParameter(0).optimize(process), e2 = getParameter(1).optimize(process);
		// (A WITHOUT B) WITHOUT C becomes A WITHOUT (B JOIN C), so only one exclusion set is
		// built; the rewritten function is optimized again, so deeper nesting collapses step by
		// step.
		if (e1 instanceof WithoutFunction) {
			WithoutFunction w1 = (WithoutFunction) e1;
			JoinFunction j1 = new JoinFunction(getModel(), new JoinSignature());
			j1.addParameter(w1.getParameter(1).optimize(process));
			j1.addParameter(e2);
			WithoutFunction result = new WithoutFunction(getModel(), new WithoutSignature());
			result.addParameter(w1.getParameter(0));
			result.addParameter(j1.optimize(process));
			return result.optimize(process);
		} else if (e1.equals(e2))
			return new EmptyFunction(getModel(), new EmptySignature());
		else if (e1 instanceof JoinFunction | e1 instanceof HierarchizeFunction) {
			// Reached when the first parameter is a JOIN or HIERARCHIZE. A fresh function with the
			// same signature collects every argument except those equal to the excluded
			// expression.
			Function h1 = (Function) e1;
			Function h2 = h1.getSignature().create(getModel());
			int c = h1.countParameters();
			boolean onlyLevels = true;
			boolean hasEqualArgument = false;
			for (int n = 0; n < c; n++) {
				Expression a1 = h1.getParameter(n);
				onlyLevels &= a1 instanceof RelativeLevelExpression;
				if (a1.equals(e2))
					hasEqualArgument = true;
				else
					h2.addParameter(a1);
			}
			// Applies only when all arguments and the excluded expression are relative levels. If
			// none matched, the WITHOUT is dropped and the first parameter is returned; otherwise
			// the copy without the matching argument is used, e.g. JOIN(L1, L2) WITHOUT L2 gives
			// JOIN(L1).
			if (onlyLevels && e2 instanceof RelativeLevelExpression) {
				if (!hasEqualArgument)
					return e1.optimize(process);
				else
					return h2.optimize(process);
			}
		}
		// Any other shape falls back to the inherited optimization.
		return super.optimize(process);
	}

}
