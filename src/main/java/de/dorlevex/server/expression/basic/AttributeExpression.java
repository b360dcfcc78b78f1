/*
 * Evaluates a sub-expression that yields keys and turns each key into the values of one named
 * attribute, joining the attribute iterators of all keys into one stream. The return type is
 * looked up through the model: the sub-expression's type name selects a dimension, and that
 * dimension's attribute of the given name supplies the type. Results pass through makeSecure, and
 * source coordinates come straight from the sub-expression.
 */
package de.dorlevex.server.expression.basic;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.Iterator;

public class AttributeExpression extends ExpressionImpl {

	/**
	 * Chains the attribute iterators of successive keys lazily; the current iterator starts empty,
	 * so the first hasNext or next pulls attributes from the first key.
	 */
	private static class AtributeIterator implements Iterator<Object> {
		private Iterator<Key> keys;

		private Iterator<Object> attributes;

		private String name;

		public AtributeIterator(Iterator<Key> keys, String name) {
			this.keys = keys;
			this.attributes = new EmptyIterator<Object>();
			this.name = name;
		}

		public boolean hasNext() {
			moveToNext();
			return attributes.hasNext();
		}

		/**
		 * Null keys and keys with no values for the attribute are passed over until values are
		 * found or the keys run out. A checked lookup failure is rethrown unchecked because
		 * Iterator methods cannot declare it.
		 */
		private void moveToNext() {
			try {
				while (!attributes.hasNext() && keys.hasNext()) {
					Key subParentKey = keys.next();
					if (subParentKey != null) {
						attributes = subParentKey.getAttributes(name);
					}
				}
				return;
			} catch (IOlapException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Gives null instead of throwing once every key is used up.
		 */
		public Object next() {
			moveToNext();
			if (!attributes.hasNext()) {
				return null;
			}
			return attributes.next();
		}

		public void remove() {
		}

	}

	private Expression _subExpression;

	private String _attributeName;

	public AttributeExpression(Model model, Expression subExpression,
			String attributeName) {
		super(model);
		this._subExpression = subExpression;
		this._attributeName = attributeName;
	}

	/**
	 * Any failure in this lookup chain, such as a missing dimension or attribute, is logged and
	 * yields a null type.
	 */
	public ExpressionType calcReturnType() {
		try {
			final ExpressionType parentType = _subExpression.getReturnType();
			final Dimension dimension = getModel().getDimension(
					parentType.getName());
			return dimension.getAttribute(_attributeName).getType();
		} catch (Throwable e) {
			Log.error(e);
			return null;
		}
	}

	/**
	 * hasNext already advances past keys without attribute values; if none are found and the
	 * expression's return type is not a key type, the empty stream is replaced by
	 * createNullResult.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<?> calc(IOlapProcess process, Matrix matrix,
			Filter sectionFilter) throws IOlapException {
		final Iterator<Key> subResult = (Iterator<Key>) _subExpression.calc(
				process, matrix, sectionFilter);
		Iterator<?> result = new AtributeIterator(subResult, _attributeName);
		if (!result.hasNext()
				&& !getReturnType().isSubTypeOf(Expression.TYPE_KEY)) {
			result = createNullResult();
		}
		return makeSecure(process, matrix, sectionFilter, result);
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process,
			Matrix matrix, Filter sectionFilter) throws IOlapException {
		return _subExpression.getSourceCoordinates(process, matrix,
				sectionFilter);
	}

	@Override
	public String toString() {
		return _subExpression.toString() + "." + _attributeName;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
