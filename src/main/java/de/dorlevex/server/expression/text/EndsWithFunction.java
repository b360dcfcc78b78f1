/*
 * Tests string values of the first parameter against suffixes from the second. The resulting
 * booleans are collected into a list, computed eagerly in calc before the iterator is returned.
 */
package de.dorlevex.server.expression.text;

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

/**
 * ENDSWITH
 */
public class EndsWithFunction extends BasicTextFunction {

	public EndsWithFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		List<Boolean> result = new ArrayList<Boolean>();
		Iterator<String> texts = (Iterator<String>) getParameter(0).calc(process, resultMatrix, filter);
		while (texts.hasNext()) {
			String text = texts.next();
			if (text == null) {
				// A null text contributes one null entry.
				result.add(null);
			} else {
				// The suffix parameter is evaluated anew for each non-null text, and one result is
				// added per non-null suffix. The text "report.csv" checked against ".csv" and
				// ".txt" adds true and then false, so the output need not line up one-to-one with
				// the texts.
				Iterator<String> suffixes = (Iterator<String>) getParameter(1).calc(process, resultMatrix, filter);
				while (suffixes.hasNext()) {
					String suffix = suffixes.next();
					if (suffix != null) {
						if (text.endsWith(suffix)) {
							result.add(true);
						} else {
							result.add(false);
						}
					}
				}
			}
		}
		return result.iterator();
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_BOOLEAN;
	}

}
