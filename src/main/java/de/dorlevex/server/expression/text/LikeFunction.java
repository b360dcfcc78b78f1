/*
 * Matches each string of the first parameter against the patterns of the second through
 * StringHelper.compareWithWildcards. The patterns are evaluated once into a list and the text
 * iterator is wrapped, so matching happens lazily per text. Results are booleans, overriding the
 * string type of the base class.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.StringHelper;

import java.util.Iterator;
import java.util.List;

/**
 * LIKE
 */
public class LikeFunction extends BasicTextFunction {

	private static class LikeIterator implements Iterator<Boolean> {

		private Iterator<String> iterator;
		private List<String> values;

		public LikeIterator(Iterator<String> iterator, List<String> values) {
			this.iterator = iterator;
			this.values = values;
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		/**
		 * A null text yields null. Otherwise the result is true as soon as one non-null pattern
		 * matches, with the pattern passed first and the text second; it is false when none
		 * matches or the list is empty.
		 */
		public Boolean next() {
			String text = iterator.next();
			if (text == null) {
				return null;
			} else {
				for (String value : values) {
					if (value != null) {
						if (StringHelper.compareWithWildcards(value, text)) {
							return true;
						}
					}
				}
				return false;
			}
		}

		/**
		 * Removal does nothing.
		 */
		public void remove() {
		}
		
	}

	public LikeFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		Iterator<String> iterator = (Iterator<String>) getParameter(0).calc(process, resultMatrix, filter);
		List<String> values = buildList(getParameter(1).calc(process, resultMatrix, filter), resultMatrix);
		return new LikeIterator(iterator, values);
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_BOOLEAN;
	}

}
