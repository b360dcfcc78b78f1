/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * DOC is written as RTF, which word processors open under a .doc name; 40 (the caller's literal)
 * is PDF.
 */
public final class SaveFormat {
	public static final int DOC = 10;
	static final int PDF = 40;
}
