/*
 * Stand-in for GeoTools (org.geotools.referencing.CRS), written from GeoChartGenerator: decode(code) for the
 * map's "coordinateSystem" and a data layer's "ValueCRS", findMathTransform(source, target, lenient) for the
 * coordinate layer. Known codes: EPSG:4326 / CRS:84 / WGS84 (longitude first), EPSG:326nn and 327nn (WGS84 UTM
 * north/south), EPSG:258nn (ETRS89 UTM, GRS80 taken as WGS84), EPSG:3857 / 900913 (Web Mercator). Other codes
 * raise FactoryException.
 */
package org.geotools.referencing;

import org.geotools.referencing.crs.AbstractCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class CRS {

	public static CoordinateReferenceSystem decode(String code) throws FactoryException {
		if (code == null)
			throw new FactoryException("No CRS code");
		String c = code.trim().toUpperCase();
		if (c.equals("CRS:84") || c.equals("WGS84") || c.equals("EPSG:4326"))
			return DefaultGeographicCRS.WGS84;
		if (c.equals("EPSG:3857") || c.equals("EPSG:900913"))
			return DefaultProjectedCRS.webMercator(c);
		if (c.startsWith("EPSG:")) {
			try {
				int n = Integer.parseInt(c.substring(5));
				if (n > 32600 && n <= 32660)
					return DefaultProjectedCRS.utm(c, n - 32600, false);
				if (n > 32700 && n <= 32760)
					return DefaultProjectedCRS.utm(c, n - 32700, true);
				if (n >= 25828 && n <= 25838)
					return DefaultProjectedCRS.utm(c, n - 25800, false);
			} catch (NumberFormatException e) {
				// falls through to the error below
			}
		}
		throw new FactoryException("No code \"" + code + "\" known");
	}

	public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
			boolean lenient) throws FactoryException {
		if (!(source instanceof AbstractCRS) || !(target instanceof AbstractCRS))
			throw new FactoryException("No transform from " + source + " to " + target);
		final AbstractCRS from = (AbstractCRS) source;
		final AbstractCRS to = (AbstractCRS) target;
		return new MathTransform() {
			public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) throws TransformException {
				for (int n = 0; n < numPts; n++) {
					double[] xy = new double[] { srcPts[srcOff + 2 * n], srcPts[srcOff + 2 * n + 1] };
					if (from != to) {
						double[] lonLat = from.toWGS84(xy[0], xy[1]);
						xy = to.fromWGS84(lonLat[0], lonLat[1]);
					}
					dstPts[dstOff + 2 * n] = xy[0];
					dstPts[dstOff + 2 * n + 1] = xy[1];
				}
			}
		};
	}
}
