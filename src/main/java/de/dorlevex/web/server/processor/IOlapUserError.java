/*
 * Specialization of IOlapError for user errors, offering the same three constructor forms.
 */
package de.dorlevex.web.server.processor;

public class IOlapUserError extends IOlapError {

	public IOlapUserError(Throwable e) {
		super(e);
	}

	public IOlapUserError(String message, IOlapException e) {
		super(message, e);
	}

	public IOlapUserError(String message) {
		super(message);
	}

}
