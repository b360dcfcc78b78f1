/*
 * Subtype of IOlapException that carries a message and an optional cause, so dimension corruption
 * can be caught on its own.
 */
package de.dorlevex.server.model.dimension.persistent;

import de.dorlevex.server.IOlapException;

class DimensionCorruptedException extends IOlapException {

	public static final long serialVersionUID = 1L;

	protected DimensionCorruptedException(String message) {
		super(message);
	}

	protected DimensionCorruptedException(String message, Exception e) {
        super(message, e);
    }
}
