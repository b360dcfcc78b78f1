/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A document of one section. It is laid out when saved: DOC is written as RTF (which word
 * processors open under a .doc name), PDF through PDFBox.
 */
public class Document {
	private final StyleCollection styles = new StyleCollection();
	private final CustomDocumentProperties customProperties = new CustomDocumentProperties();
	private final Section section = new Section();

	/**
	 * A blank document: one empty paragraph.
	 */
	Document() {
		section.appendChild(new Paragraph(this));
	}

	/**
	 * Word files (templates) cannot be read by the stand-in; it fails as the library does on an
	 * unreadable file.
	 */
	public Document(InputStream in) throws Exception {
		throw new UnsupportedOperationException("Aspose.Words stand-in: Word templates cannot be read");
	}

	public StyleCollection getStyles() {
		return styles;
	}

	public CustomDocumentProperties getCustomDocumentProperties() {
		return customProperties;
	}

	public Section getLastSection() {
		return section;
	}

	/**
	 * Column widths are worked out by the writers when the document is saved.
	 */
	public void updateTableLayout() {
	}

	/**
	 * Pages are laid out by the writers when the document is saved.
	 */
	public void updatePageLayout() {
	}

	/**
	 * The stand-in keeps no statistics properties.
	 */
	public void updateWordCount() {
	}

	/**
	 * The stand-in's documents hold no fields.
	 */
	public void updateFields() {
	}

	public void save(OutputStream out, int saveFormat) throws Exception {
		if (saveFormat == SaveFormat.DOC) {
			new RtfWriter(this).write(out);
		} else if (saveFormat == SaveFormat.PDF) {
			new PdfRenderer(this).write(out);
		} else {
			throw new IllegalArgumentException("Aspose.Words stand-in: save format " + saveFormat + " is not supported");
		}
	}
}
