/*
 * Stand-in for GeoTools (org.geotools.map.MapContext), written from GeoChartGenerator: a CRS and an ordered
 * list of layers (feature collection + style), painted first to last by StreamingRenderer.
 */
package org.geotools.map;

import java.util.ArrayList;
import java.util.List;

import org.geotools.feature.FeatureCollection;
import org.geotools.styling.Style;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class MapContext {

	private final CoordinateReferenceSystem crs;

	private final List<MapLayer> layers = new ArrayList<MapLayer>();

	protected MapContext(CoordinateReferenceSystem crs) {
		this.crs = crs;
	}

	public void addLayer(FeatureCollection<SimpleFeatureType, SimpleFeature> features, Style style) {
		layers.add(new MapLayer(features, style));
	}

	public MapLayer getLayer(int index) {
		return layers.get(index);
	}

	public int getLayerCount() {
		return layers.size();
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return crs;
	}

	/** Drops the layers. */
	public void dispose() {
		layers.clear();
	}
}
