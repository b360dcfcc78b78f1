/*
 * Base for the date signatures, filing each of them under the "Date" group.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.SignatureImpl;

abstract class BasicDateSignature extends SignatureImpl {

	public String getGroup() {
		return "Date";
	}
}
