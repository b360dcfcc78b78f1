/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Table cell; its children are paragraphs and nested tables.
 */
public class Cell extends CompositeNode {
	private final CellFormat format = new CellFormat();

	public CellFormat getCellFormat() {
		return format;
	}
}
