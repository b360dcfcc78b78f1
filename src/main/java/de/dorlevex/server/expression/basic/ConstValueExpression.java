/*
 * Holds a fixed list of values taken at construction and returns them on each evaluation, wrapped
 * by makeSecure. The type is inferred from the value, or from the first element of a collection,
 * and setReturnType can override it. toString renders the values as query text, while isConstant,
 * isTrue and isFalse let callers inspect the value without evaluating it.
 */
package de.dorlevex.server.expression.basic;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionImpl;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Expression that has a constant value.
 * 
 */
public class ConstValueExpression extends ExpressionImpl {

	private List<Object> _value = new ArrayList<Object>();

	private ExpressionType _returnType;

	/**
	 * Elements are copied into the own list, so an empty collection gives no values and type
	 * TYPE_ANY.
	 */
	public ConstValueExpression(Model model, Collection<?> value) {
		super(model);
		_returnType = valueType(value);
		_value.addAll(value);
	}

	/**
	 * A single value, null included, becomes a one-element list; null gets type TYPE_ALL.
	 */
	public ConstValueExpression(Model model, Object value) {
		super(model);
		_returnType = valueType(value);
		_value.add(value);
	}

	public void setReturnType(ExpressionType returnType) {
		_returnType = returnType;
	}

	public ExpressionType calcReturnType() {
		return _returnType;
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix,
			Filter sectionFilter) throws IOlapException {
		return makeSecure(process, matrix, sectionFilter, _value.iterator());
	}

	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process,
			Matrix matrix, Filter sectionFilter) {
		return new EmptyIterator<Filter>();
	}

	/**
	 * Only the first element decides a collection's type, so a list holding a String and then an
	 * Integer is typed TYPE_STRING. Integer and Long both map to TYPE_INTEGER, and a class not
	 * checked here gives null.
	 */
	private static ExpressionType valueType(Object value) {
		if (value == null) {
			return TYPE_ALL;
		}
		if (value instanceof Collection) {
			final Collection col = (Collection<?>) value;
			if (col.size() == 0) {
				return TYPE_ANY;
			}
			return valueType(col.iterator().next());
		}
		if (value instanceof String) {
			return TYPE_STRING;
		}
		if (value instanceof Key) {
			final Key key = (Key) value;
			return key.getDimension().getExpressionType();
		}
		if (value instanceof Boolean) {
			return TYPE_BOOLEAN;
		}
		if (value instanceof Double) {
			return TYPE_DOUBLE;
		}
		if (value instanceof Integer) {
			return TYPE_INTEGER;
		}
		if (value instanceof Long) {
			return TYPE_INTEGER;
		}
		if (value instanceof Date) {
			return TYPE_DATE;
		}
		return null;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter what calc later yields.
	 */
	public List<Object> getValues() {
		return _value;
	}

	/**
	 * Only Strings are quoted, with a quote inside doubled, so 'a', 3 and null print as
	 * "'a' | 3 | NULL".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		if (_value == null || _value.size() == 0) {
			return "";
		} else {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < _value.size(); i++) {
				if (i > 0) {
					result.append(" | ");
				}
				Object val = _value.get(i);
				if (val == null) {
					result.append("NULL");
				} else {
					Class type = val.getClass();
					if (type == String.class) {
						result.append("'" + val.toString().replace("'", "''") + "'");
					} else {
						result.append(val.toString());
					}
				}
			}
			return result.toString();
		}
	}

	/**
	 * A Key whose dimension answers true to hasGrants(false) makes the expression non-constant;
	 * every other value, null included, leaves it constant.
	 */
	public boolean isConstant() {
		for (Object o : _value) {
			if (o != null) {
				if (o instanceof Key) {
					Key key = (Key) o;
					if (key.getDimension().hasGrants(false)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * True only for a one-element list equal to Boolean true; a list of two true values does not
	 * count.
	 */
	public boolean isTrue() {
		if (_value.size() == 1 && _value.contains(true)) {
			return true;
		}
		return false;
	}

	public boolean isFalse() {
		if (_value.size() == 1 && _value.contains(false)) {
			return true;
		}
		return false;
	}

}
