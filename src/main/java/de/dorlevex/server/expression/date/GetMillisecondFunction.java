/*
 * Turns each date from the single parameter into its millisecond within the second through a
 * wrapping iterator, with null dates passing through as null.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class GetMillisecondFunction extends BasicDateFunction {
	
	/**
	 * Each element is converted when next() is called, and a fresh default-zone Calendar is built
	 * every time, so the iterator keeps no calendar state.
	 */
	private static class MillisecondIterator extends BasicIteratorWrapper<Integer> {

		public MillisecondIterator(Iterator<?> iterator) {
			super(iterator);
		}

		public Integer next() {
			final Date date = (Date) getNext();
			if (date == null) {
				return null;
			} else {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// Only the milliseconds within the current second are returned, from 0 to 999, not
				// the full epoch time.
				return new Integer(calendar.get(Calendar.MILLISECOND));
			}
		}
	}

	public GetMillisecondFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix input, Filter filter) throws IOlapException {
		return new MillisecondIterator(this.getParameter(0).calc(process, input, filter));
	}

	public ExpressionType calcReturnType() {
		return Expression.TYPE_INTEGER;
	}
}
