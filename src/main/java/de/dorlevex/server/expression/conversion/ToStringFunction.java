/*
 * Converts values to text, choosing a formatter from the first parameter's declared return type.
 * Dates may use a SimpleDateFormat mask and numbers a DecimalFormat mask; other types use plain
 * toString. calc resolves the mask once, then wraps the value iterator so each element is
 * formatted as it is read. Keys are rendered as their id.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class ToStringFunction extends BasicConversionFunction {

	// --------------------------------------------------------------------------
	public ToStringFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		// TODO: toString() für den Fall, daß die ganze Expression konstant ist und
		// direkt berechnet werden kann
		Iterator<?> iterator = getParameter(0).calc(process, context, filter);
		// The formatter is chosen once from the declared return type and serves every element.
		ExpressionType type = getParameter(0).getReturnType();
		if (type.equals(Expression.TYPE_DATE)) {
			DateFormat format = null;
			// The mask is read only when a second parameter exists; otherwise the format stays
			// null and dates print via toString.
			if (countParameters() > 1) {
				Iterator<?> formats = getParameter(1).calc(process, context, filter);
				if (formats.hasNext()) {
					String mask = (String) formats.next();
					// "~DEFAULT~" and an empty mask iterator leave the format null, so values fall
					// back to toString. A null mask instead makes the whole result null. The
					// SimpleDateFormat is built with the JVM default locale, not the session
					// locale.
					if (!"~DEFAULT~".equals(mask)) {
						if (mask == null) {
							return createNullResult();
						}
						format = new SimpleDateFormat(mask);
					}
				}
			}
			return new ToStringIterator(iterator, format);
		} else if (type.isSubTypeOf(Expression.TYPE_NUMBER)) {
			DecimalFormat format = null;
			if (countParameters() > 1) {
				Iterator<?> formats = getParameter(1).calc(process, context, filter);
				if (formats.hasNext()) {
					String mask = (String) formats.next();
					if (!"~DEFAULT~".equals(mask)) {
						// As in the date branch, a null mask makes the whole result null.
						if (mask == null) {
							return createNullResult();
						}
						// Example: mask "#,##0.00" formats 1234.5 as "1,234.50" under an English
						// default locale.
						format = new DecimalFormat(mask);
					}
				}
			}
			return new ToStringIterator(iterator, format);
		} else {
			return new ToStringIterator(iterator, null);
		}
	}

	// --------------------------------------------------------------------------
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	// --------------------------------------------------------------------------
	private class ToStringIterator extends BasicIteratorWrapper<String> {

		// --------------------------------------------------------------------------
		private Format _format;

		// --------------------------------------------------------------------------
		public ToStringIterator(Iterator<?> iterator, Format format) {
			super(iterator);
			this._format = format;
		}

		// --------------------------------------------------------------------------
		public String next() {
			Object obj = getNext();
			if (obj == null) {
				return null;
			} else if (obj instanceof Key) {
				Key key = (Key) obj;
				return key.getId();
			} else if (obj instanceof Number && _format != null) {
				return _format.format(obj);
			} else if (obj instanceof Date && _format != null) {
				return _format.format(obj);
			} else {
				return obj.toString();
			}
		}
	}
}
