/* Stand-in for Aspose.Cells (com.aspose.cells), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.cells;

/**
 * Cell holding a text, a number or a formula.
 */
public class Cell {
	Object value;
	String formula;
	Style style;

	Cell() {
	}

	/**
	 * A Number is kept as a number, anything else as its text.
	 */
	public void setValue(Object value) {
		this.value = value;
		this.formula = null;
	}

	public void setFormula(String formula) {
		this.formula = formula;
		this.value = null;
	}

	public void setStyle(Style style) {
		this.style = style;
	}
}
