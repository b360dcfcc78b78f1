/*
 * Sums the numeric cells leading up to the current pivot-table cell, either across the row or down
 * the column, depending on which axis supplies the cell's value attribute. Each result is cached
 * per cell in MatrixData under "R" or "C". The last subtotal position per group name and per row
 * or column is also stored there. A later subtotal of the same group therefore starts after the
 * previous one, unless the incremental flag makes it start at the first data cell.
 */
package de.dorlevex.queryprocessor.functions.matrix;

import de.dorlevex.queryprocessor.MatrixData;
import de.dorlevex.queryprocessor.cell.CellMatrix;
import de.dorlevex.queryprocessor.cell.CompiledHeader;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubtotalFunction extends FunctionImpl {

	public SubtotalFunction(Model m, Signature s) {
		super(m, s);
	}

	public Iterator<?> calc(IOlapProcess context, Matrix m, Filter filter) throws IOlapException {
		// The first argument names a subtotal group. Positions are remembered per group, so
		// different names sum independently over the same row or column.
		String vName = ExpressionHelper.evalString(context, getParameter(0), m, filter);
		if (vName == null) {
			return createNullResult();
		}
		// When the flag holds, every subtotal restarts from the first data column or row instead
		// of after the previous subtotal, giving a running total.
		boolean incremental = BooleanHelper.containsTrue(getParameter(1).calc(context, m, filter));
		MatrixData matrixModel = (MatrixData) m.getUserObject();
		if (matrixModel == null) {
			throw new IOlapError("The function " + this.getSignature().getName() + "() cannot be used outside pivot-tables");
		}
		CellMatrix cells = matrixModel.getCells();
		int currentX = matrixModel.getX();
		int currentY = matrixModel.getY();
		Double sum = null;
		// the axis the current cell takes its attributes from decides the sum direction
		switch (cells.getAttributeSource(currentX, currentY, CompiledHeader.CELL_ATTRIBUTE_VALUE)) {
		case CellMatrix.AXIS_X:
			sum = calcRowsum(m, matrixModel, currentX, currentY, vName, incremental);
			break;
		case CellMatrix.AXIS_Y:
			sum = calcColsum(m, matrixModel, currentX, currentY, vName, incremental);
			break;
		}
		// If neither axis case matched, sum is still null, so the list holds a single null rather
		// than being empty.
		List<Double> result = new ArrayList<Double>();
		result.add(sum);
		return result.iterator();
	}

	/**
	 * Sums the current row from the previous subtotal of this group up to the column before the
	 * current one. Cells that are row subtotals, null, or not parseable as numbers are skipped.
	 * Returns null if nothing was added.
	 */
	private Double calcRowsum(Matrix m, MatrixData matrixModel, int currentX, int currentY, String vName, boolean incremental) throws IOlapException {
		// A cell already summed returns its cached value without rescanning or moving the group's
		// position. A cached null looks the same as no cache, so such a cell is summed again.
		Double result = matrixModel.isSumCell("R", currentX, currentY);
		if (result != null) {
			return result;
		}
		CellMatrix cells = matrixModel.getCells();
		int startX = matrixModel.getLastRowSumPosition(vName, currentY);
		// Example with header width 2, a previous subtotal at column 5 and the current column at
		// 9. Without the flag, columns 6 to 8 are summed. With the flag, or with no earlier
		// subtotal (-1), columns 2 to 8 are summed.
		if (startX == -1 || incremental) {
			startX = matrixModel.getHeaderWidth();
		} else {
			startX++;
		}
		Double sum = null;
		for (int x = startX; x < currentX; x++) {
			// Earlier row subtotals in range are skipped so their amounts are not counted twice.
			Double xSum = matrixModel.isSumCell("R", x, currentY);
			if (xSum != null) {
				continue;
			}
			Object v = cells.getValue(m, x, currentY);
			if (v == null) {
				continue;
			}
			try {
				// Values are parsed from their string form. Any failure, such as text in a cell,
				// drops just that cell from the sum.
				double d = Double.parseDouble(v.toString());
				if (sum == null) {
					sum = new Double(d);
				} else {
					sum = new Double(sum.doubleValue() + d);
				}
			} catch (Throwable t) {
				
			}
		}
		// Recording the current column makes the next non-incremental subtotal of this group in
		// this row start just after it.
		matrixModel.setLastRowSumPosition(vName, currentY, currentX);
		// Caching marks this cell as a row subtotal, which later row sums then skip.
		matrixModel.setSumCell("R", currentX, currentY, sum);
		return sum;
	}

	/**
	 * Column counterpart of calcRowsum. It keeps the same rules with rows and columns swapped,
	 * uses header height as the first data row, and uses the "C" cache.
	 */
	private Double calcColsum(Matrix m, MatrixData matrixModel, int currentX, int currentY, String vName, boolean incremental) throws IOlapException {
		Double result = matrixModel.isSumCell("C", currentX, currentY);
		if (result != null) {
			return result;
		}
		CellMatrix cells = matrixModel.getCells();
		int startY = matrixModel.getLastColSumPosition(vName, currentX);
		if (startY == -1 || incremental) {
			startY = matrixModel.getHeaderHeight();
		} else {
			startY++;
		}
		Double sum = null;
		for (int y = startY; y < currentY; y++) {
			Double ySum = matrixModel.isSumCell("C", currentX, y);
			if (ySum != null) {
				continue;
			}
			Object v = cells.getValue(m, currentX, y);
			if (v == null) {
				continue;
			}
			try {
				double d = Double.parseDouble(v.toString());
				if (sum == null) {
					sum = new Double(d);
				} else {
					sum = new Double(sum.doubleValue() + d);
				}
			} catch (Throwable t) {
				
			}
		}
		matrixModel.setLastColSumPosition(vName, currentX, currentY);
		matrixModel.setSumCell("C", currentX, currentY, sum);
		return sum;
	}
	
	public ExpressionType calcReturnType() {
		return TYPE_DOUBLE;
	}

	/**
	 * Not constant, since the result depends on the current cell and on sums stored by earlier
	 * evaluations.
	 */
	public boolean isConstant() {
		return false;
	}

}
