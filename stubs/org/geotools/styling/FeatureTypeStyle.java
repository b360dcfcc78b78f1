/*
 * Stand-in for GeoTools (org.geotools.styling.FeatureTypeStyle), written from GeoChartGenerator's createFeatureTypeStyle(null, symbolizers) and createStyle(symbolizer, minScale, maxScale): symbolizers painted in order, within a scale-denominator range.
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeatureTypeStyle {

	private final List<Symbolizer> symbolizers;

	private final double minScale;

	private final double maxScale;

	FeatureTypeStyle(Symbolizer[] symbolizers, double minScale, double maxScale) {
		this.symbolizers = new ArrayList<Symbolizer>(Arrays.asList(symbolizers));
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	public List<Symbolizer> symbolizers() {
		return symbolizers;
	}

	/** Whether a map at this scale denominator shows the style (min inclusive, max exclusive). */
	public boolean isVisibleAt(double scaleDenominator) {
		return scaleDenominator >= minScale && scaleDenominator < maxScale;
	}
}
