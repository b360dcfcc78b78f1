/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom properties of a document; a blank document has none.
 */
public class CustomDocumentProperties {
	final Map<String, DocumentProperty> properties = new LinkedHashMap<String, DocumentProperty>();

	/**
	 * Null if the document has no property of that name.
	 */
	public DocumentProperty get(String name) {
		return properties.get(name);
	}
}
