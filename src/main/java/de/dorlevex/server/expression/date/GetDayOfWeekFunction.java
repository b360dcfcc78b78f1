/*
 * Turns each date from the single parameter into its weekday number through a wrapping iterator,
 * with null dates passing through as null.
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

public class GetDayOfWeekFunction extends BasicDateFunction {
	
	/**
	 * Each element is converted when next() is called, and a fresh default-zone Calendar is built
	 * every time, so the iterator keeps no calendar state.
	 */
	private static class DayIterator extends BasicIteratorWrapper<Integer> {

		public DayIterator(Iterator<?> iterator) {
			super(iterator);
		}

		public Integer next() {
			final Date date = (Date) getNext();
			if (date == null) {
				return null;
			} else {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// Calendar numbers weekdays with fixed values from SUNDAY = 1 to SATURDAY = 7
				// whatever the locale, so a Monday gives 2.
				return new Integer(calendar.get(Calendar.DAY_OF_WEEK));
			}
		}
	}

	public GetDayOfWeekFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix input, Filter filter) throws IOlapException {
		return new DayIterator(this.getParameter(0).calc(process, input, filter));
	}

	public ExpressionType calcReturnType() {
		return Expression.TYPE_INTEGER;
	}
}
