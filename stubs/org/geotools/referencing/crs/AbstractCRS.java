/*
 * Stand-in for GeoTools (org.geotools.referencing.crs.AbstractCRS): the base of the CRSs CRS.decode gives.
 * Each converts its x/y (easting/longitude first) to and from WGS84 longitude/latitude in degrees, which is
 * what CRS.findMathTransform chains.
 */
package org.geotools.referencing.crs;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

public abstract class AbstractCRS implements CoordinateReferenceSystem {

	private final String name;

	protected AbstractCRS(String name) {
		this.name = name;
	}

	/** x/y of this CRS to {longitude, latitude} in WGS84 degrees. */
	public abstract double[] toWGS84(double x, double y) throws TransformException;

	/** {longitude, latitude} in WGS84 degrees to x/y of this CRS. */
	public abstract double[] fromWGS84(double lon, double lat) throws TransformException;

	@Override
	public String toString() {
		return name;
	}
}
