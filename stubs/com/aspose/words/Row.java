/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Table row of cells; its format is taken from the builder's RowFormat when the row ends.
 */
class Row extends CompositeNode {
	RowFormat format = new RowFormat();
}
