/*
 * Finds the data rows whose row-header cells match wildcard patterns, and returns their indexes.
 * For each pattern from the single argument, it scans the rows from header height to table height.
 * Within each row it checks the header columns from 0 to header width.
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
import de.dorlevex.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YHeaderFunction extends FunctionImpl {
	
	public YHeaderFunction(Model m, Signature s) {
		super(m, s);
	}
	
	public Iterator<?> calc(IOlapProcess context, Matrix m, Filter filter) throws IOlapException {
		MatrixData matrixModel = (MatrixData) m.getUserObject();
		if (matrixModel == null) {
			throw new IOlapError("The function " + this.getSignature().getName() + "() must cannot be used outside pivot-tables");
		}
		CellMatrix cellModel = matrixModel.getCells();
		List<Long> result = new ArrayList<Long>();
		Iterator<String> nameList = (Iterator<String>) getParameter(0).calc(context, m, filter);
		while (nameList.hasNext()) {
			String pattern = nameList.next();
			// Null patterns are skipped. Results follow pattern order and then row order, so
			// overlapping or repeated patterns add the same row again.
			if (pattern == null) {
				continue;
			}
			// Example with header height 1, height 4 and header width 1, where column 0 of rows 1
			// to 3 holds North, Total and Nordic. The pattern N* then gives rows 1 and 3.
			for (int y = matrixModel.getHeaderHeight(); y < matrixModel.getHeight(); y++) {
				for (int x = 0; x < matrixModel.getHeaderWidth(); x++) {
					Object cell = cellModel.getValue(m, x, y);
					// Only string header cells are compared; numbers and other objects never
					// match.
					if (cell != null && cell instanceof String) {
						if (StringHelper.compareWithWildcards(pattern, (String) cell)) {
							result.add(new Long(y));
							// The break stops at the first matching header column, so a row is
							// added at most once per pattern even if several header columns match.
							break;
						}
					}
				}
			}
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
