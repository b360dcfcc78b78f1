/*
 * Stand-in for GeoTools (org.geotools.styling.TextSymbolizer), written from GeoChartGenerator: setFont, setLabel, setFill, setLabelPlacement of a label style.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class TextSymbolizer extends Symbolizer {

	private Font font;

	private Expression label;

	private Fill fill;

	private PointPlacement labelPlacement;

	TextSymbolizer() {
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Expression getLabel() {
		return label;
	}

	public void setLabel(Expression label) {
		this.label = label;
	}

	public Fill getFill() {
		return fill;
	}

	public void setFill(Fill fill) {
		this.fill = fill;
	}

	public PointPlacement getLabelPlacement() {
		return labelPlacement;
	}

	public void setLabelPlacement(PointPlacement labelPlacement) {
		this.labelPlacement = labelPlacement;
	}
}
