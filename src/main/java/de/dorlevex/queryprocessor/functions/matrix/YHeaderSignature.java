/*
 * Registers YHEADER, taking one string pattern argument, and builds the YHeaderFunction that
 * returns the indexes of data rows whose header matches it.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class YHeaderSignature extends MatrixSignatureImpl {

	public String getName() {
		return "YHEADER";
	}
	
	public Function create(Model m) {
		return new YHeaderFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_STRING };
	}
	
}
