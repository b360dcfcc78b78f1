/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * A named custom property of a document.
 */
public class DocumentProperty {
	final String name;
	Object value;

	DocumentProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
