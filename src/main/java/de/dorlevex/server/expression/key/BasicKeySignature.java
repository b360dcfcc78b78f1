package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.SignatureImpl;

/**
 * Places every key function signature in the "Key" group.
 */
abstract class BasicKeySignature extends SignatureImpl {

	public String getGroup() {
		return "Key";
	}

}
