/*
 * Shared identity and display accessors of model elements; only getName and getCaption may throw
 * IOlapException.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;

public interface OlapElement {

	public String getName() throws IOlapException;

	public String getUniqueName();

	public String getCaption() throws IOlapException;

	public String getDescription();

	public boolean isVisible();

}
