/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

/**
 * A named sheet.
 */
public class Worksheet {
	final String name;
	private final Cells cells = new Cells();
	/** Rows and columns frozen at the top and left; 0 if none. */
	int frozenRows;
	int frozenColumns;

	Worksheet(String name) {
		this.name = name;
	}

	public Cells getCells() {
		return cells;
	}

	/**
	 * Freezes the rows above row and the columns left of column.
	 */
	public void freezePanes(int row, int column, int freezedRows, int freezedColumns) {
		this.frozenRows = freezedRows;
		this.frozenColumns = freezedColumns;
	}
}
