/*
 * Yields true only when every element of the second parameter's list is matched by a value of the
 * first parameter.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

public class ContainsFunction extends BasicListFunction {

	public ContainsFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> result = getParameter(0).calc(process, matrix, filter);
		// An empty first parameter gives false without the second parameter being evaluated. An
		// empty list also gives false.
		if (result.hasNext() == false) {
			return BooleanHelper.createResult(false);
		}
		List<?> list = buildList(getParameter(1).calc(process, matrix, filter), matrix);
		if (list.size() == 0) {
			return BooleanHelper.createResult(false);
		}
		// Each value removes one matching list entry, so duplicates must be matched by count. For
		// example, values a, b, a against the list [a, a] empty the list and give true.
		while (result.hasNext()) {
			Object object = result.next();
			if (list.contains(object)) {
				list.remove(object);
			}
		}
		return BooleanHelper.createResult(list.size() == 0);
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_BOOLEAN;
	}

}
