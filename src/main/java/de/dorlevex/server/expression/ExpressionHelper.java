/*
 * Static helpers for evaluating expressions. They parse or take an expression, run calc, and read
 * only the first value of the resulting iterator. A missing expression, an empty result or a null
 * first value becomes null or the caller's default. The class also has a common-supertype search
 * over type chains, a size-to-pixel conversion, and a builder that joins two optional conditions
 * with AND.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.bool.AndFunction;
import de.dorlevex.server.expression.bool.AndSignature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class ExpressionHelper {

	/**
	 * Nulls and TYPE_ALL are neutral, so the other argument is returned. Otherwise each level of
	 * t1's chain is compared with each level of t2's chain, and the top level of each chain is
	 * skipped; the first equal pair wins. Example: t1 = A→B→R and t2 = C→B→R tests A against C and
	 * B, then B against C and B, and returns B. No match yields TYPE_ANY.
	 */
	public static ExpressionType getSuperType(ExpressionType t1, ExpressionType t2) {
		if (t1 == null) {
			return t2;
		}
		if (t2 == null) {
			return t1;
		}
		if (Expression.TYPE_ALL.equals(t1)) {
			return t2;
		}
		if (Expression.TYPE_ALL.equals(t2)) {
			return t1;
		}
		while (t1.getSuperType() != null) {
			ExpressionType testType = t2;
			while (testType.getSuperType() != null) {
				if (testType.equals(t1)) {
					return testType;
				}
				testType = testType.getSuperType();
			}
			t1 = t1.getSuperType();
		}
		return Expression.TYPE_ANY;
	}

	public static String evalString(IOlapProcess process, Expression expression, Matrix matrix, Filter filter) throws IOlapException {
		if (expression == null) {
			return null;
		}
		Iterator<?> iterator = expression.calc(process, matrix, filter);
		if (!iterator.hasNext()) {
			return null;
		}
		Object next = iterator.next();
		if (next == null) {
			return null;
		}
		return next.toString();
	}

	public static String evalSecureString(IOlapProcess process, String expressionText, String errorMessage, Matrix matrix, Filter filter) throws IOlapException {
		return evalSecureString(process, expressionText, errorMessage, matrix, filter, null);
	}

	/**
	 * The parse asks for TYPE_STRING and builds its error text from errorMessage. A null parse
	 * result returns defaultValue; otherwise the first value is rendered with toString.
	 */
	public static String evalSecureString(IOlapProcess process, String expressionText, String errorMessage, Matrix matrix, Filter filter, String defaultValue) throws IOlapException {
		Expression expr = matrix.getModel().parseSecureExpression(process, expressionText, Expression.TYPE_STRING, "Expression of type 'String' expected for attribute '" + errorMessage + "'");
		if (expr == null) {
			return defaultValue;
		}
		return evalString(process, expr, matrix, filter);
	}

	public static boolean evalSecureBoolean(IOlapProcess process, String expressionText, String errorMessage, Matrix matrix, Filter filter, boolean defaultValue) throws IOlapException {
		Expression expr = matrix.getModel().parseSecureExpression(process, expressionText, Expression.TYPE_BOOLEAN, "Expression of type 'Boolean' expected for attribute '" + errorMessage + "'");
		return evalSecureBoolean(process, expr, matrix, filter, defaultValue);
	}

	/**
	 * The first value is cast to Boolean. An empty result and a null first value both fall back to
	 * defaultValue.
	 */
	public static boolean evalSecureBoolean(IOlapProcess process, Expression expression, Matrix matrix, Filter filter, boolean defaultValue) throws IOlapException {
		if (expression == null) {
			return defaultValue;
		}
		Iterator<?> iterator = expression.calc(process, matrix, filter);
		if (!iterator.hasNext()) {
			return defaultValue;
		}
		Boolean next = (Boolean) iterator.next();
		if (next == null) {
			return defaultValue;
		}
		return next.booleanValue();
	}

	/**
	 * The first value is narrowed through Number.longValue, so a double 3.9 yields 3.
	 */
	public static Long evalInt(IOlapProcess process, Expression expression, Matrix matrix, Filter filter) throws IOlapException {
		if (expression == null) {
			return null;
		}
		Iterator<?> iterator = expression.calc(process, matrix, filter);
		if (!iterator.hasNext()) {
			return null;
		}
		Object next = iterator.next();
		if (next == null) {
			return null;
		}
		return new Long(((Number) next).longValue());
	}

	/**
	 * Returns the first integer value as text, not as a number. It returns null when the text is
	 * null, the result is empty or the value is null.
	 */
	public static String evalSecureInt(IOlapProcess process, String expressionText, String errorMessage, Matrix matrix, Filter filter) throws IOlapException {
		if (expressionText == null) {
			return null;
		}
		Expression expr = matrix.getModel().parseSecureExpression(process, expressionText, Expression.TYPE_INTEGER, "Expression of type 'Integer' expected for attribute '" + errorMessage + "'");
		Iterator<?> iterator = expr.calc(process, matrix, filter);
		if (iterator.hasNext()) {
			Number dim = (Number) iterator.next();
			if (dim != null) {
				return dim.toString();
			}
		}
		return null;
	}

	/**
	 * A cm value is scaled by 28.38 and an in value by 28.38 × 2.54, then truncated: "2cm" gives
	 * 56.76 → 56 and "1in" gives 72.08 → 72. Any other text must parse as a plain int. Only that
	 * branch turns bad input into IOlapException; a bad number before cm or in propagates as
	 * NumberFormatException. Null gives 0.
	 */
	public static int convertToPixels(String size) throws IOlapException {
		if (size == null) {
			return 0;
		}
		if (size.endsWith("cm")) {
			String val = size.substring(0, size.length() - 2);
			double num = Double.parseDouble(val);
			return (int) (num * 28.38);
		} else if (size.endsWith("in")) {
			String val = size.substring(0, size.length() - 2);
			double num = Double.parseDouble(val);
			return (int) (num * 28.38 * 2.54);
		} else {
			try {
				return Integer.parseInt(size);
			} catch (Throwable e) {
				throw new IOlapException("Invalid unit in " + size);
			}
		}
	}

	/**
	 * A null side counts as no condition, so the other side is returned unchanged. An AND function
	 * is built only when both sides exist; it uses e1's model and takes e1 and e2 as its two
	 * parameters.
	 */
	public static Expression createAnd(Expression e1, Expression e2) {
		if (e1 == null && e2 == null) {
			return null;
		}
		if (e1 != null && e2 == null) {
			return e1;
		}
		if (e1 == null && e2 != null) {
			return e2;
		}
		Function function = new AndFunction(e1.getModel(), new AndSignature());
		function.addParameter(e1);
		function.addParameter(e2);
		return function;
	}
}
