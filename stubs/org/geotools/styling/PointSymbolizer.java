/*
 * Stand-in for GeoTools (org.geotools.styling.PointSymbolizer), written from GeoChartGenerator: getGraphic() of a point layer style.
 */
package org.geotools.styling;

public class PointSymbolizer extends Symbolizer {

	private final Graphic graphic = new Graphic();

	PointSymbolizer() {
	}

	public Graphic getGraphic() {
		return graphic;
	}
}
