/*
 * Removes leading whitespace from string values. calc wraps the parameter's iterator, so each
 * value is trimmed only when it is read. Null and non-string values both yield null.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class LTrimFunction extends BasicTextFunction {

	private class LTrimIterator extends BasicIteratorWrapper<String> {

		public LTrimIterator(Iterator<?> iterator) {
			super(iterator);
		}

		public String next() {
			Object value = getNext();
			if (value == null) {
				return null;
			}
			if (value instanceof String) {
				String string = (String) value;
				// Drops one leading character per pass while it is whitespace as defined by
				// Character.isWhitespace; "  ab " becomes "ab " and an all-whitespace string
				// becomes "".
				while (string.length() > 0 && Character.isWhitespace(string.charAt(0))) {
					string = string.substring(1);
				}
				return string;
			} else {
				return null;
			}
		}

	}

	public LTrimFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<?> values = getParameter(0).calc(process, resultMatrix, filter);
		return new LTrimIterator(values);
	}

}
