/*
 * Stand-in for GeoAPI (org.opengis.referencing.operation.TransformException), thrown by MathTransform.transform
 * for points outside the domain of a projection.
 */
package org.opengis.referencing.operation;

public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message) {
		super(message);
	}
}
