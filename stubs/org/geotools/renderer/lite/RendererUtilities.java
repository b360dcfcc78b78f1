/*
 * Stand-in for GeoTools (org.geotools.renderer.lite.RendererUtilities), written from GeoChartGenerator:
 * worldToScreenTransform(envelope, paintArea, crs) maps the envelope onto the paint area (y flipped), and
 * createMapEnvelope(paintArea, transform, crs) maps the paint area back to world coordinates.
 */
package org.geotools.renderer.lite;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class RendererUtilities {

	public static AffineTransform worldToScreenTransform(ReferencedEnvelope mapExtent, Rectangle paintArea,
			CoordinateReferenceSystem crs) {
		double scaleX = paintArea.getWidth() / mapExtent.getWidth();
		double scaleY = paintArea.getHeight() / mapExtent.getHeight();
		AffineTransform at = AffineTransform.getTranslateInstance(paintArea.getX(), paintArea.getY());
		at.scale(scaleX, -scaleY);
		at.translate(-mapExtent.getMinX(), -mapExtent.getMaxY());
		return at;
	}

	public static ReferencedEnvelope createMapEnvelope(Rectangle paintArea, AffineTransform worldToScreen,
			CoordinateReferenceSystem crs) throws NoninvertibleTransformException {
		AffineTransform screenToWorld = worldToScreen.createInverse();
		Point2D p1 = screenToWorld.transform(new Point2D.Double(paintArea.getMinX(), paintArea.getMinY()), null);
		Point2D p2 = screenToWorld.transform(new Point2D.Double(paintArea.getMaxX(), paintArea.getMaxY()), null);
		return new ReferencedEnvelope(p1.getX(), p2.getX(), p1.getY(), p2.getY(), crs);
	}
}
