/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

/**
 * Formats Workbook.save writes.
 */
public final class SaveFormat {
	public static final int XLSX = 6;
}
