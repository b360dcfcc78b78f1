/*
 * Stand-in for GeoTools (org.geotools.map.DefaultMapContext), written from GeoChartGenerator's
 * new DefaultMapContext(crs).
 */
package org.geotools.map;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DefaultMapContext extends MapContext {

	public DefaultMapContext(CoordinateReferenceSystem crs) {
		super(crs);
	}
}
