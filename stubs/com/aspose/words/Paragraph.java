/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Paragraph of runs and shapes. Line and page breaks are control characters (VT, FF) in a run.
 */
public class Paragraph extends CompositeNode {
	private final ParagraphFormat format;
	/** Formatting of the paragraph mark; it sets the height of an empty paragraph. */
	Font markFont = new Font();

	public Paragraph(Document doc) {
		this.format = new ParagraphFormat(doc.getStyles().get(0));
	}

	Paragraph(Document doc, ParagraphFormat format) {
		this.format = format;
	}

	public ParagraphFormat getParagraphFormat() {
		return format;
	}

	boolean isEmpty() {
		for (Node n : children) {
			if (!(n instanceof Run) || ((Run) n).text.length() > 0) {
				return false;
			}
		}
		return true;
	}
}
