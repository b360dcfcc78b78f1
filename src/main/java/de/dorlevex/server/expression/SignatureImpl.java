/*
 * Supplies default answers for a Signature, so subclasses mostly add a name and parameter types:
 * no operator, priority 1, no default values, no open parameter type, a fixed any-type return and
 * the group "Other". getParameterType sends indexes past the fixed list to the open type, and
 * getNotation builds its text from these same methods.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;

public abstract class SignatureImpl implements Signature {
	public String getOperator() {
		return null;
	}

	public int getOperatorPriority() {
		return 1;
	}

	public Object[] getDefaultValues() {
		return new Object[0];
	}

	public ExpressionType getOpenParameterType() {
		return null;
	}

	/**
	 * With two fixed types, index 2 falls past the array and yields the open parameter type, which
	 * is null when there is none.
	 */
	public ExpressionType getParameterType(int i) {
		final ExpressionType[] paramTypes = getParameterTypes();
		if (i >= paramTypes.length) {
			return getOpenParameterType();
		} else {
			return paramTypes[i];
		}
	}

	public final ExpressionType getReturnType() {
		return Expression.TYPE_ANY;
	}

	public String getDescription() {
		return "";
	}

	public String getGroup() {
		return "Other";
	}

	/**
	 * For name f with fixed types A and B and open type C this builds "f( <A>, <B>, <C>, ... )";
	 * with no parameters of either kind it builds "f()".
	 */
	public String getNotation() {
		StringBuffer result = new StringBuffer();
		result.append(getName());
		if (getParameterTypes().length != 0 || getOpenParameterType() != null) {
			result.append("( ");
			for (int i = 0; i < getParameterTypes().length; i++) {
				if (i > 0) {
					result.append(", ");
				}
				result.append("<");
				result.append(getParameterType(i).getName());
				result.append(">");
			}
			if (getOpenParameterType() != null) {
				if (getParameterTypes().length > 0) {
					result.append(", ");
				}
				result.append("<");
				result.append(getOpenParameterType().getName());
				result.append(">, ...");
			}
			result.append(" )");
		} else {
			result.append("()");
		}
		return result.toString();
	}

}
