/*
 * Places every text signature that extends it in the "Text" group.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.expression.SignatureImpl;

abstract class BasicTextSignature extends SignatureImpl {

	public String getGroup() {
		return "Text";
	}
	
}
