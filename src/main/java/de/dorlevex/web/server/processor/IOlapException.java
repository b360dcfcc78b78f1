package de.dorlevex.web.server.processor;

public class IOlapException extends Exception {
	
	public IOlapException(String message) {
		super(message);
	}
	
	/**
	 * Without a message, the cause's toString becomes the message.
	 */
	public IOlapException(Throwable e) {
		super(e);
	}

	/**
	 * Used for chaining exceptions. Preserves the user messages in a chain. 
	 */
	public IOlapException(String message, IOlapException e) {
		super(message, e);
	}
}
