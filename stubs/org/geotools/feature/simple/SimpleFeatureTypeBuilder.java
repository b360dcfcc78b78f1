/*
 * Stand-in for GeoTools (org.geotools.feature.simple.SimpleFeatureTypeBuilder), written from GeoChartGenerator
 * (setName, add(name, binding), buildFeatureType()); the shapefile reader also sets the CRS.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeBuilder {

	private String name;

	private CoordinateReferenceSystem crs;

	private final List<String> names = new ArrayList<String>();

	private final List<Class<?>> bindings = new ArrayList<Class<?>>();

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The CRS covers the whole type whatever the call order; GeoTools gives it to geometry
	 * attributes added afterwards.
	 */
	public void setCRS(CoordinateReferenceSystem crs) {
		this.crs = crs;
	}

	public void add(String name, Class<?> binding) {
		names.add(name);
		bindings.add(binding);
	}

	public SimpleFeatureType buildFeatureType() {
		if (name == null)
			throw new IllegalStateException("No type name set");
		return new SimpleFeatureTypeImpl(name, names.toArray(new String[0]), bindings.toArray(new Class<?>[0]), crs);
	}
}
