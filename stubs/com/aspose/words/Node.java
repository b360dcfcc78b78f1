/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Part of the document tree.
 */
public abstract class Node {
	CompositeNode parent;
}
