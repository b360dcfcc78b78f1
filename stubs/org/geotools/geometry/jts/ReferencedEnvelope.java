/*
 * Stand-in for GeoTools (org.geotools.geometry.jts.ReferencedEnvelope), written from GeoChartGenerator: a JTS
 * envelope (getMin/MaxX/Y, getWidth/Height, expandToInclude, translate, intersection(..).centre()), built
 * with a coordinate reference system that is not kept, since no caller reads it back.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Envelope;

import org.opengis.geometry.BoundingBox;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope implements BoundingBox {

	private static final long serialVersionUID = 1L;

	/** An empty envelope. */
	public ReferencedEnvelope(CoordinateReferenceSystem crs) {
	}

	public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
		super(x1, x2, y1, y2);
	}

	public boolean intersects(BoundingBox other) {
		return other instanceof Envelope && super.intersects((Envelope) other);
	}
}
