/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class BreakType {
	public static final int LINE_BREAK = 6;
	public static final int PAGE_BREAK = 1;
}
