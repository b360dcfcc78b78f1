/*
 * Stand-in for GeoTools (org.geotools.map.MapLayer), written from GeoChartGenerator
 * (map.getLayer(i).setTitle(link)) and from the renderer and EncodeHTMLImageMap, which read the layer's
 * features, style and title.
 */
package org.geotools.map;

import org.geotools.feature.FeatureCollection;
import org.geotools.styling.Style;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class MapLayer {

	private final FeatureCollection<SimpleFeatureType, SimpleFeature> features;

	private final Style style;

	private String title;

	MapLayer(FeatureCollection<SimpleFeatureType, SimpleFeature> features, Style style) {
		this.features = features;
		this.style = style;
	}

	public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() {
		return features;
	}

	public Style getStyle() {
		return style;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
