package de.dorlevex.xmla;

/**
 * Failure while answering an XML/A request; the cause is kept.
 */
public class XmlaException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlaException(String message, Throwable cause) {
		super(message, cause);
	}
}
