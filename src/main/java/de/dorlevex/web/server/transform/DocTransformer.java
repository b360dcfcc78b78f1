/*
 * Exports Word .doc files: passes the DOC save format to BasicDocTransformer and reports the
 * msword content type and the .doc extension.
 */
package de.dorlevex.web.server.transform;

import com.aspose.words.SaveFormat;

public class DocTransformer extends BasicDocTransformer {

	private static final String CONTENTTYPE="application/msword";

	private static final String EXTENSION=".doc";

	public DocTransformer() {
		super(SaveFormat.DOC);
	}

	public String getContentType() {
		return CONTENTTYPE;
	}

	public String getExtension() {
		return EXTENSION;
	}

}
