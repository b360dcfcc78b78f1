/*
 * Converts values to whole numbers returned as Long. calc evaluates the single parameter and wraps
 * its iterator, so each element is converted as it is read. Keys are first replaced by their id,
 * which then goes through the same type rules. Types that cannot be converted and unparsable text
 * give null.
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

public class ToIntegerFunction extends BasicConversionFunction {

	// --------------------------------------------------------------------------
	public ToIntegerFunction(Model model, Signature signature) {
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
		return TYPE_INTEGER;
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
			if (obj instanceof Long) {
				// Longs pass through unchanged. Other numbers are truncated toward zero by
				// longValue, so 3.9 becomes 3 and -3.9 becomes -3.
				return (Long) obj;
			} else if (obj instanceof Number) {
				Number n = (Number) obj;
				return new Long(n.longValue());
			} else if (obj instanceof String) {
				try {
					// Strings are parsed as doubles, so "2.7" gives 2 and "1e3" gives 1000. Text
					// that fails to parse yields null.
					Double d = new Double(Double.parseDouble(obj.toString()));
					return new Long(d.longValue());
				} catch (Throwable e) {
					return null;
				}
			} else if (obj instanceof Date) {
				Date date = (Date) obj;
				// Dates become their epoch milliseconds.
				return new Long(date.getTime());
			} else if (obj instanceof Key) {
				try {
					Key k = (Key) obj;
					return new Long(k.getPosition());
				} catch (Throwable e) {
					return null;
				}
			} else {
				return null;
			}
		}
	}
}
