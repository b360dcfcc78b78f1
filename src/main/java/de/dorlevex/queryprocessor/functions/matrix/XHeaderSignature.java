/*
 * Registers XHEADER, taking one string pattern argument, and builds the XHeaderFunction that
 * returns the indexes of data columns whose header matches it.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class XHeaderSignature extends MatrixSignatureImpl {

	public String getName() {
		return "XHEADER";
	}
	
	public Function create(Model m) {
		return new XHeaderFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_STRING };
	}
	
}
