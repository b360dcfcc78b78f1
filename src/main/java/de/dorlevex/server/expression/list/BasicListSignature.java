/*
 * Places every list function signature under the List group.
 */
package de.dorlevex.server.expression.list;

import de.dorlevex.server.expression.SignatureImpl;

public abstract class BasicListSignature extends SignatureImpl {

	@Override
	public String getGroup() {
		return "List";
	}

}
