/*
 * Stand-in for GeoTools (org.geotools.styling.PointPlacement), written from GeoChartGenerator's createPointPlacement(anchorX, anchorY[, displacementX, displacementY], rotation): where a label sits relative to its point (anchor 0..1 of the label box, displacement in pixels, x right and y up).
 */
package org.geotools.styling;

public class PointPlacement {

	private final double anchorX;

	private final double anchorY;

	private final double displacementX;

	private final double displacementY;

	private final double rotation;

	PointPlacement(double anchorX, double anchorY, double displacementX, double displacementY, double rotation) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.displacementX = displacementX;
		this.displacementY = displacementY;
		this.rotation = rotation;
	}

	public double getAnchorX() {
		return anchorX;
	}

	public double getAnchorY() {
		return anchorY;
	}

	public double getDisplacementX() {
		return displacementX;
	}

	public double getDisplacementY() {
		return displacementY;
	}

	/** Degrees, clockwise. */
	public double getRotation() {
		return rotation;
	}
}
