/*
 * Stand-in for GeoTools (the SimpleFeature that SimpleFeatureBuilder builds): a type and one value per
 * attribute (the id given to the builder is not kept: nothing reads it).
 */
package org.geotools.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.geometry.BoundingBox;

class SimpleFeatureImpl implements SimpleFeature {

	private final SimpleFeatureType type;

	private final Object[] values;

	SimpleFeatureImpl(SimpleFeatureType type, Object[] values) {
		this.type = type;
		this.values = values;
	}

	public Object getAttribute(String name) {
		int index = type.indexOf(name);
		return index < 0 ? null : values[index];
	}

	public Object getDefaultGeometry() {
		int index = type.getGeometryIndex();
		return index < 0 ? null : values[index];
	}

	public BoundingBox getBounds() {
		ReferencedEnvelope bounds = new ReferencedEnvelope(type.getCoordinateReferenceSystem());
		Object geometry = getDefaultGeometry();
		if (geometry instanceof Geometry)
			bounds.expandToInclude(((Geometry) geometry).getEnvelopeInternal());
		return bounds;
	}
}
