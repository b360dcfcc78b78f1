package de.dorlevex.server.expression.other;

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

/**
 * Gives one text per value, so the result stays aligned with its input (MIX and FOREACH pair them
 * up). A key gives the value of its dimension's default text attribute, or its id when the
 * dimension has no such attribute or the key no value for it. Other values give their text, and
 * null stays null.
 */
public class DefaultTextFunction extends FunctionImpl {

	private static class DefaultTextIterator extends BasicIteratorWrapper<String> {

		public DefaultTextIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public String next() {
			Object value = getNext();
			if (value == null) {
				return null;
			}
			if (!(value instanceof Key)) {
				return value.toString();
			}
			try {
				Key key = (Key) value;
				String attribute = key.getDimension().getDefaultTextAttribute();
				if (attribute != null) {
					Object text = key.getAttribute(attribute);
					if (text != null) {
						return text.toString();
					}
				}
				return key.getId();
			} catch (IOlapException e) {
				// Iterator.next cannot throw checked exceptions, so the model error is wrapped.
				throw new RuntimeException(e);
			}
		}
	}

	public DefaultTextFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return new DefaultTextIterator(getParameter(0).calc(process, matrix, filter));
	}

	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	/**
	 * Attribute values come from the dimension, which may be reloaded, so the text is never
	 * folded.
	 */
	public boolean isConstant() {
		return false;
	}
}
