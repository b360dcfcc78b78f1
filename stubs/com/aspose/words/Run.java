/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Text with one character formatting.
 */
public class Run extends Node {
	final String text;
	private final Font font;

	public Run(Document doc, String text) {
		this(text, new Font());
	}

	Run(String text, Font font) {
		this.text = text == null ? "" : text;
		this.font = font;
	}

	public Font getFont() {
		return font;
	}
}
