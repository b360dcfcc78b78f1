/*
 * Slices the values of the first parameter: for each index and count, it skips index values and
 * yields up to count of the values that follow. calc builds one ElementAtIterator for each
 * index/count pair, each over a fresh evaluation of the first parameter, and combines them with
 * MultipleIterator.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElementAtFunction extends BasicListFunction {

	public ElementAtFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Iterator<?> indexResult = getParameter(1).calc(process, matrix, filter);
		List<Iterator<Object>> result = new ArrayList<Iterator<Object>>();
		while (indexResult.hasNext()) {
			Number index = (Number) indexResult.next();
			// A null index or count returns the null result at once and drops any slices already
			// built.
			if (index == null) {
				return createNullResult();
			}
			// The count parameter is evaluated again for every index value, and the source is
			// evaluated again for every pair.
			Iterator<?> countResult = getParameter(2).calc(process, matrix, filter);
			while (countResult.hasNext()) {
				Number count = (Number) countResult.next();
				if (count == null) {
					return createNullResult();
				}
				Iterator<?> subResult = getParameter(0).calc(process, matrix, filter);
				result.add(new ElementAtIterator(subResult, index.intValue(), count.intValue()));
			}
		}
		return new MultipleIterator<Object>(result);
	}

	private static class ElementAtIterator implements Iterator<Object> {

		private Iterator<?> iterator;
		private int count;

		/**
		 * Skipping happens eagerly and counts from zero. For example, index 2 and count 1 over a,
		 * b, c, d yield c. A source shorter than the index is simply left exhausted, and a
		 * negative index skips nothing.
		 */
		public ElementAtIterator(Iterator<?> iterator, int index, int count) {
			this.iterator = iterator;
			for (int n = 0; n < index; n++) {
				if (iterator.hasNext()) {
					iterator.next();
				}
			}
			this.count = count;
		}

		public boolean hasNext() {
			if (count <= 0) {
				return false;
			}
			if (iterator.hasNext() == false) {
				return false;
			}
			return true;
		}

		public Object next() {
			// Returns null instead of throwing once the source is exhausted.
			if (iterator.hasNext() == false) {
				return null;
			}
			count--;
			return iterator.next();
		}

		public void remove() {
		}


	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

}
