/*
 * Stand-in for GeoAPI (org.opengis.referencing.operation.MathTransform), written from GeoChartGenerator's
 * call transform(src, 0, dst, 0, 1) on the transform CRS.findMathTransform gives.
 */
package org.opengis.referencing.operation;

public interface MathTransform {

	/** Transforms numPts 2D points (x, y pairs) from srcPts into dstPts. */
	void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) throws TransformException;
}
