/*
 * Returns the column index of the pivot-table cell being evaluated, read from the MatrixData
 * attached to the matrix, as a one-element integer result.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XFunction extends FunctionImpl {
	
	public XFunction(Model m, Signature s) {
		super(m, s);
	}
	
	public Iterator<?> calc(IOlapProcess context, Matrix m, Filter filter) throws IOlapException {
		MatrixData matrixModel = (MatrixData) m.getUserObject();
		// Outside a pivot table there is no current cell, so the call fails with an error rather
		// than returning null.
		if (matrixModel == null) {
			throw new IOlapError("The function " + this.getSignature().getName() + "() must cannot be used outside pivot-tables");
		}
		List<Long> result = new ArrayList<Long>();
		result.add(new Long(matrixModel.getX()));
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

	/**
	 * Not constant, since each cell gets its own column.
	 */
	public boolean isConstant() {
		return false;
	}

}
