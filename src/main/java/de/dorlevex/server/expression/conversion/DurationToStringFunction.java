/*
 * Formats millisecond durations as "days-hh:mm:ss" text. calc evaluates the single parameter and
 * wraps its iterator, so each value is converted lazily as it is read.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class DurationToStringFunction extends BasicConversionFunction {

	// --------------------------------------------------------------------------
	public DurationToStringFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		Iterator<?> iterator;
		iterator = getParameter(0).calc(process, context, filter);
		return new DurationToStringIterator(iterator);
	}

	// --------------------------------------------------------------------------
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	// --------------------------------------------------------------------------
	private class DurationToStringIterator extends BasicIteratorWrapper<String> {

		// --------------------------------------------------------------------------
		public DurationToStringIterator(Iterator<?> iterator) {
			super(iterator);
		}

		// --------------------------------------------------------------------------
		public String next() {
			Object obj = getNext();
			// Non-numeric values, including null, become null instead of raising an error.
			if (!(obj instanceof Number)) {
				return null;
			}
			Number num = (Number) obj;
			// Integer division to whole seconds drops the milliseconds. Example: 93784500 ms gives
			// 93784 s. That is 1 day, 7384 s left, which is 2 h and 184 s, then 3 min and 4 s,
			// printed "1-02:03:04". Days are unpadded; hours, minutes and seconds use two digits.
			long value = num.longValue() / 1000;
			return String.format("%d-%02d:%02d:%02d", value / 86400, value % 86400 / 3600, value % 3600 / 60,
					value % 60);
		}
	}
}
