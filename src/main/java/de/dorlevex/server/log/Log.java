package de.dorlevex.server.log;

import java.util.logging.Logger;

/**
 * Protokollierung als Baum von Log-Knoten je Thread.
 */
public class Log {

	public static final byte SERVERITY_NONE		= 0;
	public static final byte SERVERITY_ERROR	= 1;
	public static final byte SERVERITY_WARN		= 2;
	public static final byte SERVERITY_INFO		= 3;
	public static final byte SERVERITY_DEBUG	= 4;
	public static final byte SERVERITY_TRACE	= 5;

	/**
	 * The current node of each thread; new nodes become its children.
	 */
	private static ThreadLocal<Node> currentNode = new ThreadLocal<Node>();
	private final static Logger logger = Logger.getAnonymousLogger();

	private Log() {
		// Keine Instanzen zulassen
	}
	
	/**
	 * Fügt der aktuellen Node einen Subknoten hinzu
	 */
	public static final Node log(byte serverity, String message) {
		return log(serverity, message, true);
	}
	
	/**
	 * Fügt der aktuellen Node einen Subknoten hinzu
	 */
	public static final Node log(byte serverity, String message, boolean logException) {
		// Any failure is printed and swallowed, so logging never throws into the caller.
		try {
			if (message == null) {
				return null;
			} else {
				// With logException false the message goes only into the node tree, not to the
				// java.util.logging logger.
				if ((logger != null) && logException) {
					// Ausgabe in Log
					switch (serverity) {
						case SERVERITY_ERROR: logger.severe(message);
											 break;
						case SERVERITY_DEBUG: // Fall Through
						case SERVERITY_WARN: logger.fine(message);
											 break;
						case SERVERITY_INFO: logger.info(message);
											 break;
						case SERVERITY_TRACE: logger.finest(message);
											  break;
					}
				}
				// Creating a Node queues it for the listeners, so nodes more verbose than any
				// listener wants are not created at all and null is returned.
				if (LogManager.getMaxServerity() < serverity) {
					return null;
				}
				return new Node(getCurrentNode(), serverity, message);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Ausgabe von Infos
	 */
	public static final Node info(String message) {
		return log(SERVERITY_INFO, message);
	}

	/**
	 * Schreibt eine Fehlermeldung ins Log 
	 * @param e die Exception welche den Fehler verursacht hat
	 */
	public static final Node error(Throwable e) {
		Node errorNode = null;
		try {
			if (e == null) {
				return null;
			} else {
				// Exception auf Standard-Error ausgeben
				e.printStackTrace();
				// Knoten mit Fehlermeldung anfügen
				String message = e.getMessage();
				if (message == null) {
					message = e.toString();
				}
				// Exceptions marked with NotLoggedException still get a node but skip the
				// java.util.logging output.
				boolean logException = !(e instanceof NotLoggedException);
				errorNode = log(SERVERITY_ERROR, message, logException);
				if (errorNode == null) {
					return null;
				}
				// Stacktrace als Subknoten der Fehlernode anfügen
				push(errorNode);
				// errorNode is pushed first, so the nodes for the cause chain attach below it; pop
				// in finally restores the previous current node.
				try {
					// Stack-Trace
					StackTraceElement[] stack = e.getStackTrace();
					for (int n=0; n<stack.length; n++) {
						// Each stack frame becomes a child node, and the constructor queues it.
						new Node(errorNode, SERVERITY_ERROR, stack[n].toString());
					}
					// Und Exception auf die nächst (rekursiv) tiefere Ebene
					error(e.getCause());
				} finally {
					pop();
				}
			}
		} catch (Throwable e2) {
			// Use simple System.err to print error
			e2.printStackTrace();
			// Dann darf aber trotzdem kein Fehler hochpropagiert werden
		}
		return errorNode;
	}

	/**
	 * Ausgabe von Debug-Infos
	 */
	public static final Node debug(String message) {
		return log(SERVERITY_DEBUG, message);
	}
	
	/**
	 * Ausgabe von Trace-Infos
	 */
	public static final Node trace(String message) {
		return log(SERVERITY_TRACE, message);
	}

	/**
	 * Ausgabe von Warnungen
	 */
	public static final Node warn(String message) {
		return log(SERVERITY_WARN, message);
	}
	
	public static Node getCurrentNode() {
		if (currentNode == null) {
			return null;
		}
		return currentNode.get();
	}
	
	private static void setCurrentNode(Node node) {
		if (currentNode == null) {
			currentNode = new ThreadLocal<Node>();
		}
		currentNode.set(node);
	}

	/**
	 * Bezieht eine Node auf die aktuelle Node und speichert sie
	 * als aktuelle Node. Nach Ende der Bearbeitung muss die
	 * Node wieder mittels pop() entfernt werden.
	 */
	public static Node push(Node node) {
		// Without a node, an empty trace node under the current node becomes the new level.
		if (node == null) {
			Node parent = getCurrentNode();
			node = new Node(parent, SERVERITY_TRACE, null);
		}
		setCurrentNode(node);
		return node;
	}
	
	/**
	 * Rueckt einen Level nach oben, indem die aktuelle Node durch ihre Parent-Node
	 * ersetzt wird.
	 */
	public static Node pop() {
		Node node = getCurrentNode();
		if (node != null) {
			Node parent = node.getParent();
			if (parent != null) {
				setCurrentNode(parent);
			} else {
				// Popping the root leaves the thread with no current node and removes the
				// ThreadLocal entry.
				clear();
			}
			return parent;
		} else {
			return null;
		}
	}

	/**
	 * Löscht die Threadlokale Variable currentNode und setzt sie auf null
	 */
	public static void clear() {
		if (currentNode != null) {
			currentNode.remove();
		}
	}
	
	public static int getMaxServerity() {
		return LogManager.getMaxServerity() ;
	}
	
	public static boolean isTrace() {
		// Higher numbers are more verbose: TRACE (5) is active only when some listener asks for
		// it.
		if (getMaxServerity() >= SERVERITY_TRACE) {
			return true;
		} else {
			return false;
		}
	}
	

}
