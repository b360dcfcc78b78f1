/*
 * Stand-in for GeoTools (org.geotools.feature.SchemaException), declared by GeoChartGenerator's builders of
 * feature types.
 */
package org.geotools.feature;

public class SchemaException extends Exception {

	private static final long serialVersionUID = 1L;
}
