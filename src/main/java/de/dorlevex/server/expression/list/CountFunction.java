/*
 * Counts the values produced by the single parameter and returns that count as a one-element
 * result holding a Long.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CountFunction extends BasicListFunction {

	public CountFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		long count = 0;
		Iterator<?> subResult = getParameter(0).calc(process, matrix, filter);
		// Values are drained without being inspected, so null values count too. An empty parameter
		// gives 0.
		while (subResult.hasNext()) {
			subResult.next();
			count++;
		}
		List<Object> result = new ArrayList<Object>();
		result.add(new Long(count));
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

}
