/*
 * Stand-in for GeoTools (org.geotools.styling.Stroke), written from GeoChartGenerator's createStroke(colour[, width]): a line colour and width.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Stroke {

	private final Expression color;

	private final Expression width;

	Stroke(Expression color, Expression width) {
		this.color = color;
		this.width = width;
	}

	public Expression getColor() {
		return color;
	}

	public Expression getWidth() {
		return width;
	}
}
