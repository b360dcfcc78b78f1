/*
 * Stand-in for GeoAPI (org.opengis.geometry.BoundingBox), written from GeoChartGenerator's call
 * feature.getBounds().intersects(envelope).
 */
package org.opengis.geometry;

public interface BoundingBox {

	boolean intersects(BoundingBox other);
}
