/*
 * Returns the first characters of each string value. calc reads only the first value of the count
 * parameter before evaluating the strings. It then wraps the string iterator, so each value is cut
 * lazily.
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

/**
 * LEFT
 */
public class LeftFunction extends BasicTextFunction {

	private class LeftIterator extends BasicIteratorWrapper<String> {

		private int _count;

		public LeftIterator(Iterator<?> iterator, int count) {
			super(iterator);
			_count = count;
		}

		public String next() {
			Object value = getNext();
			if (value == null) {
				return null;
			}
			if (value instanceof String) {
				String stringValue = (String) value;
				// The count is clamped between zero and the string length: "abcdef" with 3 gives
				// "abc", with 10 gives "abcdef", and with -2 gives "".
				int count = Math.max(0, Math.min(_count, stringValue.length()));
				return stringValue.substring(0, count);
			} else {
				return null;
			}
		}

	}

	public LeftFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<?> positions = getParameter(1).calc(process, resultMatrix, filter);
		// If the count parameter yields no value, the result of createEmptyResult is returned; a
		// null count returns createNullResult. In both cases the string parameter is never
		// evaluated.
		if (!positions.hasNext()) {
			return createEmptyResult();
		}
		Number position = (Number) positions.next();
		if (position == null) {
			return createNullResult();
		}
		Iterator<?> values = getParameter(0).calc(process, resultMatrix, filter);
		// intValue truncates a non-integer number, so 2.9 becomes 2.
		return new LeftIterator(values, position.intValue());
	}

}
