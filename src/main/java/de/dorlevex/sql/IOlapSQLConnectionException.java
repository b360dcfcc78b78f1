/*
 * Signals a failed or invalid SQL connection as an IOlapSQLException subtype, so callers can catch
 * it separately.
 */
package de.dorlevex.sql;

/**
 * Indicates invalid SQL connection
 */
public class IOlapSQLConnectionException extends IOlapSQLException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Passes the cause to Exception, which takes the message from the cause's toString.
	 */
	public IOlapSQLConnectionException(Throwable e) {
		super(e);
	}
	
	public IOlapSQLConnectionException(String message) {
		super(message);
	}
	
	public IOlapSQLConnectionException(String message, Throwable e) {
		super(message, e);
	}
}
