/*
 * Registers ROWSPAN as a pivot-table function taking one integer column index, and builds a
 * RowspanFunction bound to this signature for a given model.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

public class RowspanSignature extends MatrixSignatureImpl {
	public String getName() {
		return "ROWSPAN";
	}
	
	public Function create(Model m) {
		return new RowspanFunction(m, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] { Expression.TYPE_INTEGER };
	}

}
