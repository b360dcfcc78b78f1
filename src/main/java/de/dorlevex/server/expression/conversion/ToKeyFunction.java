/*
 * Narrows values to keys. The single parameter is evaluated and wrapped, so each element that is
 * already a Key passes through, and every other element, null included, becomes null. No
 * conversion from ids or strings takes place.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class ToKeyFunction extends BasicConversionFunction {

	// --------------------------------------------------------------------------
	public ToKeyFunction(Model model, Signature signature) {
		super(model, signature);
	}

	// --------------------------------------------------------------------------
	public Iterator<?> calc(IOlapProcess process, Matrix context, Filter filter) throws IOlapException {
		Iterator<?> iterator = getParameter(0).calc(process, context, filter);
		return new ToKeyIterator(iterator);
	}

	// --------------------------------------------------------------------------
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_KEY;
	}

	// --------------------------------------------------------------------------
	@Override
	public boolean isConstant() {
		// Always reports non-constant, even for constant parameters, overriding the
		// all-parameters-constant rule of BasicConversionFunction.
		return false;
	}

	// --------------------------------------------------------------------------
	private class ToKeyIterator extends BasicIteratorWrapper<Key> {
		// --------------------------------------------------------------------------
		public ToKeyIterator(Iterator<?> iterator) {
			super(iterator);
		}

		// --------------------------------------------------------------------------
		public Key next() {
			// Each element maps to itself when it is a Key and to null otherwise.
			Object obj = getNext();
			if (obj == null) {
				return null;
			} else if (obj instanceof Key) {
				return (Key) obj;
			} else {
				return null;
			}
		}
	}
}
