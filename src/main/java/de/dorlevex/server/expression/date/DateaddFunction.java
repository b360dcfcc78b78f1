/*
 * Shifts dates by an amount of a chosen calendar unit and returns the shifted dates as an
 * iterator. The unit name in the third parameter is matched to a Calendar field, ignoring case.
 * Each date from the first parameter is then combined with each amount from the second, and one
 * Calendar is reused for every pair.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DateaddFunction extends BasicDateFunction {

	public DateaddFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix input,
			Filter filter) throws IOlapException {
		List<Object> result = new ArrayList<Object>();
		final String part = ExpressionHelper.evalString(process, this.getParameter(2), input, filter);
		// Convert part
		if (part == null) {
			return this.createNullResult();
		}
		int field;
		if (part.equalsIgnoreCase("year")) {
			field = Calendar.YEAR;
		} else if (part.equalsIgnoreCase("day")) {
			field = Calendar.DAY_OF_MONTH;
		} else if (part.equalsIgnoreCase("hour")) {
			field = Calendar.HOUR;
		} else if (part.equalsIgnoreCase("minute")) {
			field = Calendar.MINUTE;
		} else if (part.equalsIgnoreCase("second")) {
			field = Calendar.SECOND;
		} else if (part.equalsIgnoreCase("millisecond")) {
			field = Calendar.MILLISECOND;
		} else {
			// Only year, day, hour, minute, second and millisecond are accepted, so any other
			// name, including an empty one, stops the call.
			throw new IOlapException("Invalid DATEADD scale '" + part + "'");
		}
		// Calc
		final Calendar calendar = Calendar.getInstance();
		// This is a nested loop: the amount expression is recalculated for every non-null date.
		// Two dates and three amounts give six results, ordered date by date. A null date adds a
		// single null entry and skips its amounts.
		for(Iterator<?> elements0 = this.getParameter(0).calc(process, input, filter); elements0.hasNext(); ) {
			final Date date0 = (Date) elements0.next();
			if (date0 == null) {
				result.add(null);
				continue;
			}
			for(Iterator<?> elements1 = this.getParameter(1).calc(process, input, filter); elements1.hasNext(); ) {
				final Number amount = (Number) elements1.next();
				// A null amount adds one null entry for that pair and leaves the calendar
				// untouched.
				if (amount == null) {
					result.add(null);
					continue;
				}
				// The shared calendar is reset to the date before each add, so no earlier shift
				// carries over to the next pair.
				calendar.setTime(date0);
				calendar.add(field, amount.intValue());
				result.add(calendar.getTime());
			}
		}
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return Expression.TYPE_DATE;
	}
}
