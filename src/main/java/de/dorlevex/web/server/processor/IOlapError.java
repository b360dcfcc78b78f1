/*
 * Subtype of IOlapException for error conditions, with message, cause or chained forms.
 */
package de.dorlevex.web.server.processor;

public class IOlapError extends IOlapException {

	public IOlapError(Throwable e) {
		super(e);
	}

	public IOlapError(String message, IOlapException e) {
		super(message, e);
	}

	public IOlapError(String message) {
		super(message);
	}

}
