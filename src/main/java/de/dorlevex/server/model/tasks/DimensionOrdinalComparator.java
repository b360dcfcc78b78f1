/*
 * Orders dimensions by ascending model ordinal; in the synchronize task's TreeSet, two dimensions
 * with equal ordinals count as one element.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Model;

import java.util.Comparator;

/**
 * Compare dimensions by their ordinal
 */
public class DimensionOrdinalComparator implements Comparator<Dimension> {

	Model model;

	public DimensionOrdinalComparator(Model model) {
		this.model = model;
	}

	public int compare(Dimension d1, Dimension d2) {
		return model.getOrdinal(d1) - model.getOrdinal(d2);
	}
}
