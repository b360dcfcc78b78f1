/*
 * Cuts string values down to a maximum length. calc evaluates the maximum first, then the string
 * parameter and the suffix, and wraps the strings so each one is shortened lazily.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;
import de.dorlevex.util.StringHelper;

import java.util.Iterator;

/**
 * Shortens each string through StringHelper.limit with the evaluated maximum and appends the
 * suffix to a shortened one; null and non-string values yield null.
 */
public class LimitFunction extends BasicTextFunction {

	private class LimitIterator extends BasicIteratorWrapper<String> {

		private int _count;
		private String _suffix;

		public LimitIterator(Iterator<?> iterator, int count, String suffix) {
			super(iterator);
			_count = count;
			_suffix = suffix;
		}

		public String next() {
			Object value = getNext();
			if (value == null) {
				return null;
			}
			if (value instanceof String) {
				String stringValue = (String) value;
				// The suffix is added only when it is non-null and the string is strictly longer
				// than the maximum. With maximum 50 and "...", a 60-character string becomes
				// StringHelper.limit for 50 plus "...", while a 50-character string gets no
				// suffix.
				if (_suffix != null && stringValue.length() > _count) {
					return StringHelper.limit(stringValue, _count) + _suffix;
				}
				return StringHelper.limit(stringValue, _count);
			} else {
				return null;
			}
		}

	}

	public LimitFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Long limit = ExpressionHelper.evalInt(process, getParameter(1), resultMatrix, filter);
		// A null maximum ends the call here with createEmptyResult, before the string and suffix
		// parameters are evaluated.
		if (limit == null) {
			return createEmptyResult();
		} else {
			Iterator<?> subResult = getParameter(0).calc(process, resultMatrix, filter);
			String suffix = ExpressionHelper.evalString(process, getParameter(2), resultMatrix, filter);
			// intValue keeps only the low 32 bits of the Long, so a maximum outside the int range
			// changes its value.
			return new LimitIterator(subResult, limit.intValue(), suffix);
		}
	}

}
