/*
 * Common base that places each conversion signature in the "Conversion" group.
 */
package de.dorlevex.server.expression.conversion;

import de.dorlevex.server.expression.SignatureImpl;

public abstract class BasicConversionSignature extends SignatureImpl {

	// --------------------------------------------------------------------------
	@Override
	public String getGroup() {
		return "Conversion";
	}
}
