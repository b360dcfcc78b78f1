/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

/**
 * Cell font.
 */
public class Font {
	String name = "Arial";
	boolean bold;
	int size = 10;
	Color color = Color.BLACK;

	public void setName(String name) {
		this.name = name;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
