/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * Node with children: a section, a table, a row, a cell, a paragraph or a shape.
 */
public abstract class CompositeNode extends Node {
	final List<Node> children = new ArrayList<Node>();

	public Node appendChild(Node child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	void insertAt(int index, Node child) {
		child.parent = this;
		children.add(index, child);
	}
}
