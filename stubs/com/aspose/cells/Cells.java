/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The cells of a worksheet, with merges and column widths.
 */
public class Cells {
	final TreeMap<Integer, Row> rows = new TreeMap<Integer, Row>();
	final TreeMap<Integer, Integer> columnWidths = new TreeMap<Integer, Integer>();
	/** firstRow, firstColumn, lastRow, lastColumn */
	final List<int[]> merges = new ArrayList<int[]>();

	Cells() {
	}

	public Row getRow(int row) {
		Row r = rows.get(row);
		if (r == null) {
			r = new Row();
			rows.put(row, r);
		}
		return r;
	}

	public Cell getCell(int row, int column) {
		return getRow(row).getCell(column);
	}

	/**
	 * Merges the range from (firstRow, firstColumn) to (lastRow, lastColumn), both inclusive.
	 */
	public void merge(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		merges.add(new int[] { firstRow, firstColumn, lastRow, lastColumn });
	}

	public void setColumnWidthPixel(int column, int pixels) {
		columnWidths.put(column, pixels);
	}
}
