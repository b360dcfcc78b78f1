/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * The one section of a document; its children are paragraphs and tables.
 */
public class Section extends CompositeNode {
	private final PageSetup pageSetup = new PageSetup();

	public PageSetup getPageSetup() {
		return pageSetup;
	}
}
