/*
 * Registers SUBTOTAL with a string group name and a boolean flag. Its default values are the group
 * "DEFAULT" and false, which continues after the previous subtotal of that group.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class SubtotalSignature extends MatrixSignatureImpl {
	
	public String getName() {
		return "SUBTOTAL";
	}
	
	public Function create(Model m) {
		return new SubtotalFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_STRING, Expression.TYPE_BOOLEAN };
	}
	
	public Object[] getDefaultValues() {
		return new Object[] { "DEFAULT", Boolean.FALSE };
	}

}
