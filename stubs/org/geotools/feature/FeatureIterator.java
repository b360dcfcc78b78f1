/*
 * Stand-in for GeoTools (org.geotools.feature.FeatureIterator), written from GeoChartGenerator's loop
 * hasNext()/next() over FeatureCollection.features().
 */
package org.geotools.feature;

public interface FeatureIterator<F> {

	boolean hasNext();

	F next();

	void close();
}
