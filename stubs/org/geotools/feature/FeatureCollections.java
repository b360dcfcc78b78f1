/*
 * Stand-in for GeoTools (org.geotools.feature.FeatureCollections), written from GeoChartGenerator's
 * FeatureCollections.newCollection(): an empty in-memory collection.
 */
package org.geotools.feature;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class FeatureCollections {

	public static FeatureCollection<SimpleFeatureType, SimpleFeature> newCollection() {
		return new FeatureCollection<SimpleFeatureType, SimpleFeature>();
	}
}
