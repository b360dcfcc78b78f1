/*
 * Computes, for each column index produced by its single argument, how many rows starting at the
 * current pivot-table row hold the same value in that column. It reads cells and the current
 * position through the MatrixData attached to the matrix, and it looks downward from the current
 * row to the table height.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.cell.CellMatrix;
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

public class RowspanFunction extends FunctionImpl {

	public RowspanFunction(Model m, Signature s) {
		super(m, s);
	}

	public Iterator<?> calc(IOlapProcess context, Matrix matrix, Filter filter) throws IOlapException {
		if (matrix == null) {
			return createNullResult();
		}
		// The matrix's user object carries the pivot-table state: cells, current position, and
		// header and table sizes. Without it there is no current row to span from.
		MatrixData matrixModel = (MatrixData) matrix.getUserObject();
		if (matrixModel == null) {
			throw new IOlapError("The function " + this.getSignature().getName() + "() must cannot be used outside pivot-tables");
		}
		CellMatrix cellModel = matrixModel.getCells();
		List<Long> result = new ArrayList<Long>();
		Iterator<?> xList = getParameter(0).calc(context, matrix, filter);
		while (xList.hasNext()) {
			Number x = (Number) xList.next();
			if (x == null) {
				// One null index discards any counts already collected and turns the whole call
				// into a null result.
				return createNullResult();
			}
			int ix = x.intValue();
			// Only columns inside the row header area are accepted, 0 up to header width minus 1.
			// With header width 3, an index of 3 gives a null result for the whole call.
			if (ix < 0 || ix >= matrixModel.getHeaderWidth()) {
				return createNullResult();
			}
			Object expectedValue = cellModel.getValue(matrix, ix, matrixModel.getY()); // Original Y
			// A null start cell adds no entry, so the result can hold fewer numbers than the
			// argument supplied.
			if (expectedValue == null) {
				continue;
			}
			int width = 1;
			// Counts the later non-null cells equal to the start value up to the first differing
			// value, plus the start row itself. Example: values A, A, B, A from the current row
			// down give 2.
			for (int y = matrixModel.getY() + 1; y < matrixModel.getHeight(); y++) {
				Object currentValue = cellModel.getValue(matrix, ix, y);
				if (currentValue == null) {
					continue;
				}
				if (expectedValue.equals(currentValue)) {
					width++;
				} else {
					break;
				}
			}
			result.add(new Long(width));
		}
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

	public boolean isConstant() {
		return false;
	}

}
