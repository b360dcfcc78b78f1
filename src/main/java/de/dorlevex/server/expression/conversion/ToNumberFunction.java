/*
 * Converts values to numbers while keeping fractions. Keys are replaced by their id, numbers pass
 * through, strings are parsed, and dates become epoch milliseconds. Anything else, or unparsable
 * text, gives null. calc evaluates the single parameter and wraps its iterator for lazy
 * conversion.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Date;
import java.util.Iterator;

public class ToNumberFunction extends BasicConversionFunction {

	// --------------------------------------------------------------------------
	public ToNumberFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		Iterator<?> iterator = getParameter(0).calc(process, context, filter);
		return new ToNumberIterator(iterator);
	}

	// --------------------------------------------------------------------------
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_NUMBER;
	}

	// --------------------------------------------------------------------------
	private class ToNumberIterator extends BasicIteratorWrapper<Number> {

		// --------------------------------------------------------------------------
		public ToNumberIterator(Iterator<?> iterator) {
			super(iterator);
		}

		// --------------------------------------------------------------------------
		public Number next() {
			Object obj = getNext();
			if (obj == null) {
				return null;
			} else if (obj instanceof Key) {
				Key key = (Key) obj;
				obj = key.getId();
			}
			if (obj instanceof Number) {
				// Any Number, such as an Integer or a Double, is returned as it is, without
				// normalizing to Long.
				return (Number) obj;
			} else if (obj instanceof String) {
				try {
					Double d = new Double(Double.parseDouble(obj.toString()));
					Long l = new Long(d.longValue());
					// The parsed double is narrowed to Long only when nothing is lost. Example:
					// "42.0" gives Long 42 and "42.5" gives Double 42.5. "1e20" stays a Double,
					// because longValue saturates at Long.MAX_VALUE and no longer compares equal.
					if (d.doubleValue() != l.doubleValue()) {
						return d;
					} else {
						return l;
					}
				} catch (Throwable e) {
					return null;
				}
			} else if (obj instanceof Date) {
				Date date = (Date) obj;
				// Dates become their epoch milliseconds, as in ToIntegerFunction.
				return new Long(date.getTime());
			} else {
				return null;
			}
		}
	}
}
