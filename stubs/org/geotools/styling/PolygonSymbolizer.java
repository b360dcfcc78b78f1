/*
 * Stand-in for GeoTools (org.geotools.styling.PolygonSymbolizer), written from GeoChartGenerator: setFill/setStroke of a polygon layer style.
 */
package org.geotools.styling;

public class PolygonSymbolizer extends Symbolizer {

	private Fill fill;

	private Stroke stroke;

	PolygonSymbolizer() {
	}

	public Fill getFill() {
		return fill;
	}

	public void setFill(Fill fill) {
		this.fill = fill;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}
}
