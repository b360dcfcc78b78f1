package de.dorlevex.sql;

/**
 * All exeptions that occur by executing SQL-statements are thrown as exception-classes of this type
 */
public class IOlapSQLException extends Exception {
	/**
	 * Fixed version for serialization of this exception.
	 */
	private static final long serialVersionUID = 1L;
	
	public IOlapSQLException(Throwable e) {
		super(e);
	}
	
	public IOlapSQLException(String message) {
		super(message);
	}
	
	/**
	 * The cause is kept so the underlying SQLException stays visible in stack traces.
	 */
	public IOlapSQLException(String message, Throwable e) {
		super(message, e);
	}
}
