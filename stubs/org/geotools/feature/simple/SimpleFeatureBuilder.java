/*
 * Stand-in for GeoTools (org.geotools.feature.simple.SimpleFeatureBuilder), written from GeoChartGenerator:
 * new SimpleFeatureBuilder(type), add(value) in attribute order, buildFeature(id) (the id is not kept). Values are converted to
 * the attribute's binding where they are text (e.g. "9" for an Integer attribute), as GeoTools does.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {

	private final SimpleFeatureTypeImpl type;

	private final List<Object> values = new ArrayList<Object>();

	public SimpleFeatureBuilder(SimpleFeatureType type) {
		this.type = (SimpleFeatureTypeImpl) type;
	}

	public void add(Object value) {
		if (values.size() >= type.getAttributeCount())
			throw new IllegalArgumentException("Too many values for type " + type.getTypeName());
		values.add(convert(value, type.getBinding(values.size())));
	}

	/** Builds the feature from the values added so far (missing ones are null) and starts a new one. */
	public SimpleFeature buildFeature(String id) {
		Object[] v = new Object[type.getAttributeCount()];
		for (int n = 0; n < values.size(); n++)
			v[n] = values.get(n);
		values.clear();
		return new SimpleFeatureImpl(type, v);
	}

	private static Object convert(Object value, Class<?> binding) {
		if (!(value instanceof String) || binding.isInstance(value))
			return value;
		String s = ((String) value).trim();
		try {
			if (binding == Integer.class)
				return Integer.valueOf(s);
			if (binding == Long.class)
				return Long.valueOf(s);
			if (binding == Double.class)
				return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
		return value;
	}
}
