/*
 * Registers X as a pivot-table function without parameters that creates the XFunction returning
 * the current column index.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class XSignature extends MatrixSignatureImpl {

	public String getName() {
		return "X";
	}
	
	public Function create(Model m) {
		return new XFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { };
	}
	
}
