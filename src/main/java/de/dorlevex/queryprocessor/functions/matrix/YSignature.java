/*
 * Registers Y as a pivot-table function without parameters that creates the YFunction returning
 * the current row index.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class YSignature extends MatrixSignatureImpl {

	public String getName() {
		return "Y";
	}
	
	public Function create(Model m) {
		return new YFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { };
	}
	
}
