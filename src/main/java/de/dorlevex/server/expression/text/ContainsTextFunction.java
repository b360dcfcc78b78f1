/*
 * Tests each string of the first parameter for containing any of the strings of the second
 * parameter. calc evaluates the search strings once into a list and wraps the text iterator, so
 * each text is checked lazily against the whole list. The function returns booleans, overriding
 * the string type of its base class.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.List;

/**
 * CONTAINSTEXT
 */
public class ContainsTextFunction extends BasicTextFunction {

	private static class ContainsTextIterator implements Iterator<Boolean> {

		private Iterator<String> iterator;
		private List<String> values;

		public ContainsTextIterator(Iterator<String> iterator, List<String> values) {
			this.iterator = iterator;
			this.values = values;
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		/**
		 * A null text yields null. Otherwise the result is true as soon as one non-null search
		 * string occurs in the text, and false when none does or when the list is empty or all
		 * null. For example, "order 42" checked against ["x", "42"] gives true.
		 */
		public Boolean next() {
			String text = iterator.next();
			if (text == null) {
				return null;
			} else {
				for (String value : values) {
					if (value != null) {
						if (text.contains(value)) {
							return true;
						}
					}
				}
				return false;
			}
		}

		/**
		 * Removal is ignored; elements are never removed from the source.
		 */
		public void remove() {
			// do nothing
		}
		
	}
	

	public ContainsTextFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<String> iterator = (Iterator<String>) getParameter(0).calc(process, resultMatrix, filter);
		List<String> values = buildList(getParameter(1).calc(process, resultMatrix, filter), resultMatrix);
		return new ContainsTextIterator(iterator, values);
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_BOOLEAN;
	}

}
