/*
 * Stand-in for GeoTools (org.geotools.styling.Style), written from GeoChartGenerator: a list of feature type styles (featureTypeStyles().add).
 */
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

public class Style {

	private final List<FeatureTypeStyle> featureTypeStyles = new ArrayList<FeatureTypeStyle>();

	Style() {
	}

	public List<FeatureTypeStyle> featureTypeStyles() {
		return featureTypeStyles;
	}
}
