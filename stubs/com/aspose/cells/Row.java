/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

import java.util.TreeMap;

/**
 * Worksheet row; cells are made on first use.
 */
public class Row {
	final TreeMap<Integer, Cell> cells = new TreeMap<Integer, Cell>();
	/** Points; negative means default. */
	float height = -1;

	Row() {
	}

	public Cell getCell(int column) {
		Cell cell = cells.get(column);
		if (cell == null) {
			cell = new Cell();
			cells.put(column, cell);
		}
		return cell;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
