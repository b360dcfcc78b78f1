/*
 * Stand-in for GeoTools (org.geotools.feature.FeatureCollection), written from GeoChartGenerator and
 * EncodeHTMLImageMap: an in-memory list of features (add, iterator, features, isEmpty) whose bounds are the
 * union of the features' envelopes.
 */
package org.geotools.feature;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;

public class FeatureCollection<T, F> {

	private final List<F> features = new ArrayList<F>();

	FeatureCollection() {
	}

	public boolean add(F feature) {
		return features.add(feature);
	}

	public boolean isEmpty() {
		return features.isEmpty();
	}

	public Iterator<F> iterator() {
		return features.iterator();
	}

	public FeatureIterator<F> features() {
		final Iterator<F> i = features.iterator();
		return new FeatureIterator<F>() {
			public boolean hasNext() {
				return i.hasNext();
			}

			public F next() {
				return i.next();
			}

			public void close() {
			}
		};
	}

	/** A new envelope each call, so callers may expand it. */
	public ReferencedEnvelope getBounds() {
		ReferencedEnvelope bounds = new ReferencedEnvelope(null);
		for (F f : features)
			if (f instanceof SimpleFeature)
				bounds.expandToInclude((Envelope) ((SimpleFeature) f).getBounds());
		return bounds;
	}
}
