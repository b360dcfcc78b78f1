/*
 * Stand-in for GeoTools (the SimpleFeatureType that SimpleFeatureTypeBuilder builds): attribute names and
 * bindings, the first JTS-geometry attribute being the default geometry.
 */
package org.geotools.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

class SimpleFeatureTypeImpl implements SimpleFeatureType {

	private final String name;

	private final String[] names;

	private final Class<?>[] bindings;

	private final CoordinateReferenceSystem crs;

	SimpleFeatureTypeImpl(String name, String[] names, Class<?>[] bindings, CoordinateReferenceSystem crs) {
		this.name = name;
		this.names = names;
		this.bindings = bindings;
		this.crs = crs;
	}

	public String getTypeName() {
		return name;
	}

	public int getAttributeCount() {
		return names.length;
	}

	public int indexOf(String attributeName) {
		for (int n = 0; n < names.length; n++)
			if (names[n].equals(attributeName))
				return n;
		return -1;
	}

	Class<?> getBinding(int index) {
		return bindings[index];
	}

	public int getGeometryIndex() {
		for (int n = 0; n < bindings.length; n++)
			if (Geometry.class.isAssignableFrom(bindings[n]))
				return n;
		return -1;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return crs;
	}
}
