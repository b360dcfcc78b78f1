/*
 * Maps each key from the single parameter to its index as a Long, lazily through a wrapping
 * iterator. A null key maps to null, and model errors surface as unchecked exceptions during
 * iteration rather than from calc.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class KeyIndexFunction extends FunctionImpl {
	private static class KeyIndexIterator extends BasicIteratorWrapper<Long> {
		public KeyIndexIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public Long next() {
			try {
				// The cast requires the parameter to yield keys or nulls.
				Key key = (Key) getNext();
				if (key == null) {
					return null;
				}
				return key.getIndex();
			} catch (IOlapException e) {
				// next cannot throw checked exceptions, so index lookup failures are rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	public KeyIndexFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new KeyIndexIterator(getParameter(0).calc(process, matrix, filter));
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

	@Override
	public boolean isConstant() {
		// The index depends only on the key, so the result is constant whenever the key parameter
		// is.
		return allParametersAreConstant();
	}
}
