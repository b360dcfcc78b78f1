/*
 * Replaces null values of a numeric expression with zero. calc evaluates the single parameter and
 * wraps its iterator in ZeroIterator, which passes other values through unchanged. The zero is a
 * Long when the function's return type is a subtype of the integer type, and a Double otherwise.
 * The return type is copied from the parameter, and the function counts as constant when all its
 * parameters are.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;
import de.dorlevex.server.util.SingleValueIterator;

import java.util.Iterator;

public class ZeroFunction extends FunctionImpl {

	/**
	 * These shared zero instances are returned for every null, so no new boxed value is created
	 * per element.
	 */
	private static Long _intZero = new Long(0);
	private static Double _doubleZero = new Double(0.0);

	private class ZeroIterator extends BasicIteratorWrapper<Object> {

		/**
		 * Set once in calc from the return type: true yields Long 0, false yields Double 0.0.
		 */
		private boolean _returnInt;

		public ZeroIterator(Iterator<?> iterator, boolean returnAsInt) {
			super(iterator);
			_returnInt = returnAsInt;
		}

		public Object next() {
			Object value = getNext();
			if (value == null) {
				if (_returnInt) {
					return _intZero;
				} else {
					return _doubleZero;
				}
			} else {
				return value;
			}
		}

	}

	public ZeroFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<?> subResult = getParameter(0).calc(process, resultMatrix, filter);
		// An empty parameter result becomes one null value, so the function still yields a single
		// zero instead of nothing.
		if (!subResult.hasNext()) {
			subResult = new SingleValueIterator<Number>(null);
		}
		return new ZeroIterator(subResult, getReturnType().isSubTypeOf(TYPE_INTEGER));
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public boolean isConstant() {
		return allParametersAreConstant();
	}

}
