/*
 * Signals license failures as an IOlapError, passing only the message and cause to the parent.
 */
package de.dorlevex.server.license;

import de.dorlevex.server.IOlapError;

public class LicenseException extends IOlapError {

	public static final long serialVersionUID = 1L;

	// -- Construction --------------------------------------------------------
	
	/**
	 * Constructor 
	 */
	public LicenseException() {
		super();
	}

	/**
	 * Constructor 
	 */
	public LicenseException(String message) {
		super(message);
	}

	/**
	 * Constructor 
	 */
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}

}
