/*
 * Stand-in for GeoAPI/GeoTools (org.opengis.feature.simple.SimpleFeatureType), written from the calls of
 * GeoChartGenerator: the schema of a feature source or of a built feature, with its attribute names and its
 * coordinate reference system.
 */
package org.opengis.feature.simple;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface SimpleFeatureType {

	String getTypeName();

	int getAttributeCount();

	/** Index of the named attribute, or -1. */
	int indexOf(String name);

	/** Index of the first attribute bound to a JTS geometry class, or -1. */
	int getGeometryIndex();

	/** The CRS of the geometries, or null if unknown. */
	CoordinateReferenceSystem getCoordinateReferenceSystem();
}
