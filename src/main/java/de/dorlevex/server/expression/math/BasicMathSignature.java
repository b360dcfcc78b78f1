/*
 * Base signature that places each math function in the "Math" group.
 */
package de.dorlevex.server.expression.math;

import de.dorlevex.server.expression.SignatureImpl;

abstract class BasicMathSignature extends SignatureImpl {

	public BasicMathSignature() {
	}

	@Override
	public String getGroup() {
		return "Math";
	}

}
