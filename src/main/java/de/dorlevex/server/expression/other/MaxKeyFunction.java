/*
 * Reuses the MinKeyFunction search and only flips the comparison, so MAXKEY returns the key whose
 * first value is largest.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;

public class MaxKeyFunction extends MinKeyFunction {

	public MaxKeyFunction(Model model, Signature signature) {
		super(model, signature);
	}

	/**
	 * Strictly greater, so of keys with equal maximal values the earliest one is kept.
	 */
	protected boolean compare(Comparable candidateValue, Comparable value) {
		if (candidateValue.compareTo(value) > 0) {
			return true;
		}
		return false;
	}
}
