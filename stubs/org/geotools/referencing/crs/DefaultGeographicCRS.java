/*
 * Stand-in for GeoTools (org.geotools.referencing.crs.DefaultGeographicCRS), written from GeoChartGenerator's
 * fallback DefaultGeographicCRS.WGS84: longitude/latitude in degrees, longitude first.
 */
package org.geotools.referencing.crs;

public class DefaultGeographicCRS extends AbstractCRS {

	public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS("EPSG:4326");

	private DefaultGeographicCRS(String name) {
		super(name);
	}

	public double[] toWGS84(double x, double y) {
		return new double[] { x, y };
	}

	public double[] fromWGS84(double lon, double lat) {
		return new double[] { lon, lat };
	}
}
