/*
 * Capitalizes each run of letters in string values: the first letter of a run becomes upper case
 * and the rest become lower case. calc evaluates the one parameter and wraps its iterator, so the
 * conversion happens lazily as values are read. Null values stay null.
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

public class BeautifyFunction extends BasicTextFunction {

	private class BeautifyIterator extends
		BasicIteratorWrapper<String> {

		public BeautifyIterator(Iterator<?> iterator) {
			super(iterator);
		}

		public String next() {
			// The cast throws ClassCastException if the parameter produces a non-string value.
			String value = (String) getNext();
			if (value == null) {
				return null;
			}
	
			StringBuffer newValue = new StringBuffer();
			boolean firstLetter = true;
			for (int n = 0; n < value.length(); n++) {
				char c = value.charAt(n);
				if (Character.isLetter(c)) {
					if (firstLetter) {
						firstLetter = false;
						c = Character.toUpperCase(c);
					} else {
						c = Character.toLowerCase(c);
					}
				} else {
					// Any non-letter, including digits and apostrophes, starts a new word; for
					// example "hELLO o'neil 3rd" becomes "Hello O'Neil 3Rd".
					firstLetter = true;
				}
				newValue.append(c);
			}
			return newValue.toString();
		}

	}

	public BeautifyFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<?> values = getParameter(0).calc(process, resultMatrix, filter);
		return new BeautifyIterator(values);
	}

}
