/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

public final class ShapeType {
	public static final int TEXT_BOX = 202;
}
