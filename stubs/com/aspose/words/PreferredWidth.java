/* Stand-in for Aspose.Words (com.aspose.words), written from the calls in de.dorlevex.web.server.transform. */
package com.aspose.words;

/**
 * Preferred cell width in points.
 */
public class PreferredWidth {
	final double points;

	private PreferredWidth(double points) {
		this.points = points;
	}

	public static PreferredWidth fromPoints(double points) {
		return new PreferredWidth(points);
	}
}
