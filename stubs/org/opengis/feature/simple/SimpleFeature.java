/*
 * Stand-in for GeoAPI/GeoTools (org.opengis.feature.simple.SimpleFeature), written from the calls of
 * GeoChartGenerator and EncodeHTMLImageMap: a feature read from a shapefile or built by SimpleFeatureBuilder,
 * with its attributes by name, its bounds and its JTS geometry.
 */
package org.opengis.feature.simple;

import org.opengis.geometry.BoundingBox;

public interface SimpleFeature {

	/** The value of the named attribute, or null if the type has no such attribute. */
	Object getAttribute(String name);

	/** The JTS geometry of the first geometry attribute, or null. */
	Object getDefaultGeometry();

	/** The envelope of the default geometry (empty without one). */
	BoundingBox getBounds();
}
