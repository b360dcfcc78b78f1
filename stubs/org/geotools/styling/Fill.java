/*
 * Stand-in for GeoTools (org.geotools.styling.Fill), written from GeoChartGenerator: a fill colour (a Color, or a feature attribute holding "#rrggbb") with an opacity; Fill.NULL paints nothing.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Fill {

	public static final Fill NULL = new Fill(null, null);

	private final Expression color;

	private final Expression opacity;

	Fill(Expression color, Expression opacity) {
		this.color = color;
		this.opacity = opacity;
	}

	/** Null for Fill.NULL. */
	public Expression getColor() {
		return color;
	}

	public Expression getOpacity() {
		return opacity;
	}
}
