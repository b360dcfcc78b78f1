/*
 * Stand-in for GeoTools (org.geotools.styling.Mark), written from GeoChartGenerator's createMark(shape, ...): a well-known shape (circle, square, triangle, star, cross, x) with fill and stroke.
 */
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Mark {

	private final Expression wellKnownName;

	private final Fill fill;

	private final Stroke stroke;

	Mark(Expression wellKnownName, Fill fill, Stroke stroke) {
		this.wellKnownName = wellKnownName;
		this.fill = fill;
		this.stroke = stroke;
	}

	public Expression getWellKnownName() {
		return wellKnownName;
	}

	/** May be null. */
	public Fill getFill() {
		return fill;
	}

	/** May be null. */
	public Stroke getStroke() {
		return stroke;
	}
}
