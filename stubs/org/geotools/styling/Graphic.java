/*
 * Stand-in for GeoTools (org.geotools.styling.Graphic), written from GeoChartGenerator: the graphic of a point symbolizer, setSize(expression) and graphicalSymbols().add(mark).
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.expression.Expression;

public class Graphic {

	private final List<Mark> symbols = new ArrayList<Mark>();

	private Expression size;

	Graphic() {
	}

	public List<Mark> graphicalSymbols() {
		return symbols;
	}

	public Expression getSize() {
		return size;
	}

	public void setSize(Expression size) {
		this.size = size;
	}
}
