/*
 * Stand-in for GeoAPI (org.opengis.referencing.FactoryException), thrown by CRS.decode and
 * CRS.findMathTransform for codes and transforms the stand-in does not know.
 */
package org.opengis.referencing;

public class FactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FactoryException(String message) {
		super(message);
	}
}
