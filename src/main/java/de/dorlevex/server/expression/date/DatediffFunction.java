/*
 * Subtracts the second date from the first, position by position, and returns the differences in
 * milliseconds as an iterator. Both parameter iterators advance together, and a null on either
 * side yields a null entry at that position.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DatediffFunction extends BasicDateFunction {

	public DatediffFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix input,
			Filter filter) throws IOlapException {
		List<Object> result = new ArrayList<Object>();
		final Iterator<?> elements0 = this.getParameter(0).calc(process, input, filter);
		final Iterator<?> elements1 = this.getParameter(1).calc(process, input, filter);
		while (elements0.hasNext() && elements1.hasNext()) {
			final Date date0 = (Date) elements0.next();
			final Date date1 = (Date) elements1.next();
			if ((date0 == null) || (date1 == null)) {
				result.add(null);
			} else {
				// The raw millisecond difference is negative when the first date is earlier. Two
				// dates one day of 24 hours apart give 86400000.
				result.add(new Long(date0.getTime() - date1.getTime()));
			}
		}
		// Elements left on either side mean the inputs differ in length. The collected results are
		// then dropped and an IOlapException is raised instead.
		if (elements0.hasNext() || elements1.hasNext()) {
			throw new IOlapException("Parameters in DATEDIFF have different size");
		} else {
			return result.iterator();
		}
	}

	public ExpressionType calcReturnType() {
		return Expression.TYPE_INTEGER;
	}
}
