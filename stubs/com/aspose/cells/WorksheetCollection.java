/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a workbook, in order.
 */
public class WorksheetCollection {
	final List<Worksheet> sheets = new ArrayList<Worksheet>();

	WorksheetCollection() {
	}

	public void removeSheet(int index) {
		sheets.remove(index);
	}

	public Worksheet addSheet(String name) {
		Worksheet sheet = new Worksheet(name);
		sheets.add(sheet);
		return sheet;
	}
}
