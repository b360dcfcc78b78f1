/*
 * Stand-in for GeoTools (org.geotools.referencing.crs.DefaultProjectedCRS), for the projected codes CRS.decode
 * knows: Transverse Mercator on the WGS84/GRS80 ellipsoid (UTM zones) and the spherical Web Mercator.
 * Formulas: the Transverse Mercator series (Snyder, "Map Projections - A Working Manual", 1987).
 */
package org.geotools.referencing.crs;

import org.opengis.referencing.operation.TransformException;

/**
 * Unlike GeoTools, which builds a projected CRS from a base CRS, a conversion and a datum, this
 * stub has only two fixed kinds and converts to and from WGS84 degrees itself. The first is utm:
 * Transverse Mercator on the WGS84 ellipsoid with scale 0.9996, false easting 500000, false
 * northing 10000000 in the south, and central meridian zone × 6 − 183 (zone 33 gives 15°). The
 * second is spherical Web Mercator.
 */
public class DefaultProjectedCRS extends AbstractCRS {

	private static final double A = 6378137.0;

	private static final double F = 1 / 298.257223563;

	private static final double E2 = 2 * F - F * F;

	private static final double EP2 = E2 / (1 - E2);

	private final boolean webMercator;

	private final double centralMeridian;

	private final double scale;

	private final double falseEasting;

	private final double falseNorthing;

	private DefaultProjectedCRS(String name, boolean webMercator, double centralMeridian, double scale, double falseEasting,
			double falseNorthing) {
		super(name);
		this.webMercator = webMercator;
		this.centralMeridian = centralMeridian;
		this.scale = scale;
		this.falseEasting = falseEasting;
		this.falseNorthing = falseNorthing;
	}

	public static DefaultProjectedCRS utm(String name, int zone, boolean south) {
		return new DefaultProjectedCRS(name, false, zone * 6 - 183, 0.9996, 500000, south ? 10000000 : 0);
	}

	public static DefaultProjectedCRS webMercator(String name) {
		return new DefaultProjectedCRS(name, true, 0, 1, 0, 0);
	}

	public double[] fromWGS84(double lon, double lat) throws TransformException {
		if (Math.abs(lat) > 89.9)
			throw new TransformException("Latitude " + lat + " outside the projection");
		double phi = Math.toRadians(lat);
		if (webMercator)
			return new double[] { A * Math.toRadians(lon), A * Math.log(Math.tan(Math.PI / 4 + phi / 2)) };
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		double a = Math.toRadians(lon - centralMeridian) * cos;
		double x = scale * n * (a + (1 - t + c) * Math.pow(a, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
		double y = scale * (meridianArc(phi) + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		return new double[] { x + falseEasting, y + falseNorthing };
	}

	public double[] toWGS84(double x, double y) throws TransformException {
		if (webMercator)
			return new double[] { Math.toDegrees(x / A), Math.toDegrees(2 * Math.atan(Math.exp(y / A)) - Math.PI / 2) };
		double e4 = E2 * E2, e6 = e4 * E2;
		double mu = (y - falseNorthing) / scale / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu) + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double c1 = EP2 * cos * cos;
		double t1 = tan * tan;
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = (x - falseEasting) / (n1 * scale);
		double phi = phi1 - (n1 * tan / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new double[] { centralMeridian + Math.toDegrees(lambda), Math.toDegrees(phi) };
	}

	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi) - (35 * e6 / 3072) * Math.sin(6 * phi));
	}
}
