/*
 * Returns the current screen row of the pivot-table cell being evaluated, taken from the
 * MatrixData attached to the matrix, as a single integer.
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

public class ScreenYFunction extends FunctionImpl {

	public ScreenYFunction(Model m, Signature s) {
		super(m, s);
	}

	public Iterator<?> calc(IOlapProcess context, Matrix matrix, Filter filter) throws IOlapException {
		MatrixData matrixModel = (MatrixData) matrix.getUserObject();
		// A matrix without pivot-table state fails with an error instead of giving a null result.
		if (matrixModel == null) {
			throw new IOlapError("The function " + this.getSignature().getName() + "() must cannot be used outside pivot-tables");
		}
		List<Long> result = new ArrayList<Long>();
		// The value is wrapped in a one-element list because calc hands its results back as an
		// iterator.
		result.add(new Long(matrixModel.getScreenY()));
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

	/**
	 * Not constant, since the value changes with the cell being evaluated.
	 */
	public boolean isConstant() {
		return false;
	}
	
}
