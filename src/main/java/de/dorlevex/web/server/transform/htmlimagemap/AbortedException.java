/*
 * Checked exception that carries only a message string.
 */
package de.dorlevex.web.server.transform.htmlimagemap;

public class AbortedException extends Exception {

	private static final long serialVersionUID = 225177065602384118L;

	public AbortedException(String msg) {
		super(msg);
	}

}
