/*
 * Stand-in for GeoTools (org.geotools.styling.Font), written from GeoChartGenerator's createFont(name, size) and createFont(family, style, weight, size).
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Font {

	private final Expression family;

	private final Expression style;

	private final Expression weight;

	private final Expression size;

	Font(Expression family, Expression style, Expression weight, Expression size) {
		this.family = family;
		this.style = style;
		this.weight = weight;
		this.size = size;
	}

	public Expression getFamily() {
		return family;
	}

	/** "normal", "italic" or "oblique". */
	public Expression getStyle() {
		return style;
	}

	/** "normal" or "bold". */
	public Expression getWeight() {
		return weight;
	}

	public Expression getSize() {
		return size;
	}
}
