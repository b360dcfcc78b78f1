/*
 * Converts between expression type constants and the integer ids 0 to 10, where 0 stands for null.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;

public class ExpressionTypeMapper {

	/**
	 * Ids outside 1 to 10 return null, as 0 does.
	 */
	public static ExpressionType get(int typeId) {
		switch (typeId) {
		case 0:
			return null;
		case 1:
			return Expression.TYPE_ANY;
		case 2:
			return Expression.TYPE_KEY;
		case 3:
			return Expression.TYPE_VALUE;
		case 4:
			return Expression.TYPE_BOOLEAN;
		case 5:
			return Expression.TYPE_STRING;
		case 6:
			return Expression.TYPE_NUMBER;
		case 7:
			return Expression.TYPE_DOUBLE;
		case 8:
			return Expression.TYPE_INTEGER;
		case 9:
			return Expression.TYPE_ALL;
		case 10:
			return Expression.TYPE_DATE;
		default:
			return null;
		}
	}

	/**
	 * A type that matches no check gives 0, which get(int) turns back into null, so such a type is
	 * lost on a round trip.
	 */
	public static int get(ExpressionType t) {
		if (t == null) {
			return 0;
		}
		if (t.equals(Expression.TYPE_ANY)) {
			return 1;
		}
		// Every type other than TYPE_ALL that isSubTypeOf reports as under TYPE_KEY maps to 2, so it
		// comes back as TYPE_KEY. This check runs before the equality checks below.
		if (!t.equals(Expression.TYPE_ALL) && t.isSubTypeOf(Expression.TYPE_KEY)) {
			return 2;
		}
		if (t.equals(Expression.TYPE_VALUE)) {
			return 3;
		}
		if (t.equals(Expression.TYPE_NUMBER)) {
			return 6;
		}
		if (t.equals(Expression.TYPE_INTEGER)) {
			return 8;
		}
		if (t.equals(Expression.TYPE_DOUBLE)) {
			return 7;
		}
		if (t.equals(Expression.TYPE_STRING)) {
			return 5;
		}
		if (t.equals(Expression.TYPE_BOOLEAN)) {
			return 4;
		}
		if (t.equals(Expression.TYPE_DATE)) {
			return 10;
		}
		// TYPE_ALL reaches this check only because the key test above excludes it.
		if (t.equals(Expression.TYPE_ALL)) {
			return 9;
		}
		return 0;
	}

}
