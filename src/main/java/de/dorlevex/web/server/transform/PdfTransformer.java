/*
 * Configures BasicDocTransformer for PDF output: it passes 40 to the base constructor and reports
 * the PDF content type and the ".pdf" extension.
 */
package de.dorlevex.web.server.transform;

public class PdfTransformer extends BasicDocTransformer {
	
	private static final String CONTENTTYPE = "application/pdf";
	private static final String EXTENSION = ".pdf";

	public PdfTransformer() {
		super(40);
	}

	public String getContentType() {
		return CONTENTTYPE;
	}

	public String getExtension() {
		return EXTENSION;
	}
}
