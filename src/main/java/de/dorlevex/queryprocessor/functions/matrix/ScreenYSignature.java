/*
 * Registers SCREENY as a pivot-table function with no parameters, and creates the ScreenYFunction
 * that reports the current screen row.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class ScreenYSignature extends MatrixSignatureImpl {
	
	public String getName() {
		return "SCREENY";
	}
	
	public Function create(Model m) {
		return new ScreenYFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { };
	}

}
