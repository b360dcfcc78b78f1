/*
 * Stand-in for GeoTools (org.geotools.data.FeatureSource), written from GeoChartGenerator: the features of a
 * data store's type with their bounds and schema.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;

public interface FeatureSource<T, F> {

	/** The bounds of all features; a new envelope each call. */
	ReferencedEnvelope getBounds() throws IOException;

	T getSchema();

	FeatureCollection<T, F> getFeatures() throws IOException;
}
