/*
 * Stand-in for GeoAPI (org.opengis.referencing.crs.CoordinateReferenceSystem), written from GeoChartGenerator:
 * the CRS of a map, of a shapefile and of coordinate values, as given by CRS.decode or DefaultGeographicCRS.WGS84.
 */
package org.opengis.referencing.crs;

public interface CoordinateReferenceSystem {
}
