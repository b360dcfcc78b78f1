/*
 * Converts values to dates. calc picks a DateFormat from the optional mask parameter and the
 * session locale, then wraps the value parameter's iterator so each element is converted as it is
 * read. Numbers are read as epoch milliseconds, strings are parsed with the chosen format, dates
 * pass through, and anything else becomes null.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class ToDateFunction extends BasicConversionFunction {

	// --------------------------------------------------------------------------
	public ToDateFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		// The locale's SHORT date style stays in effect when the mask is null, equals the
		// "~DEFAULT~" marker from the signature defaults, or the mask iterator is empty.
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, process.getSession().getLocale());
		// Format
		Iterator<?> iterator = getParameter(1).calc(process, context, filter);
		if (iterator.hasNext()) {
			// Only the first mask value is read, and the one format serves every converted
			// element.
			String mask = (String) iterator.next();
			if (mask != null && !mask.equals("~DEFAULT~")) {
				format = new SimpleDateFormat(mask, process.getSession().getLocale());
			}
		}
		// The value parameter is evaluated after the mask, so the format is settled before any
		// value is read.
		iterator = getParameter(0).calc(process, context, filter);
		return new ToDateIterator(iterator, format);
	}

	// --------------------------------------------------------------------------
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_DATE;
	}

	// --------------------------------------------------------------------------
	private class ToDateIterator extends BasicIteratorWrapper<Date> {

		// --------------------------------------------------------------------------
		private DateFormat _dateFormat;

		// --------------------------------------------------------------------------
		public ToDateIterator(Iterator<?> iterator, DateFormat df) {
			super(iterator);
			this._dateFormat = df;
		}

		// --------------------------------------------------------------------------
		public Date next() {
			Object obj = getNext();
			if (obj == null) {
				return null;
			} else if (obj instanceof Number) {
				Number n = (Number) obj;
				// longValue truncates fractions, so 1500.9 becomes 1500 ms after the epoch.
				return new Date(n.longValue());
			} else if (obj instanceof String) {
				String s = (String) obj;
				try {
					// Unparsable text turns that element into null; the iteration itself
					// continues.
					return (Date) _dateFormat.parseObject(s);
				} catch (Throwable e) {
					return null;
				}
			} else if (obj instanceof Date) {
				return (Date) obj;
			} else {
				return null;
			}
		}
	}
}
