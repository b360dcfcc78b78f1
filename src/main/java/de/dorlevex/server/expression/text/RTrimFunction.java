/*
 * Removes trailing whitespace from string values. calc wraps the parameter's iterator, so each
 * value is trimmed as it is read. Null and non-string values yield null.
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

public class RTrimFunction extends BasicTextFunction {

	private class RTrimIterator extends BasicIteratorWrapper<String> {

		public RTrimIterator(Iterator<?> iterator) {
			super(iterator);
		}

		public String next() {
			Object value = getNext();
			if (value == null) {
				return null;
			}
			if (value instanceof String) {
				String string = (String) value;
				// Scans backwards for the last non-whitespace character and keeps everything up to
				// it, so "ab  " gives "ab". An empty or all-whitespace string falls through to "".
				for (int n = string.length() - 1; n >= 0; n--) {
					if (!Character.isWhitespace(string.charAt(n))) {
						return string.substring(0, n+1);
					}
				}
				return "";
			} else {
				return null;
			}
		}

	}

	public RTrimFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<?> values = getParameter(0).calc(process, resultMatrix, filter);
		return new RTrimIterator(values);
	}

}
