package de.dorlevex.server.log;

import java.io.Serializable;
import java.util.Date;

public class Node implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Ids are unique within one JVM run and serve as keys in the listener databases.
	 */
	private static long _nextId = 0L;
	
	private Node _parent = null;
	private long _parentId = -1L ;
	private long _id;
	private long _timestamp;
	private byte _serverity;
	private String _message;

	private String session;
	
	/**
	 * Rebuilds a node read back from storage; unlike the other constructors it does not queue
	 * itself.
	 */
	public Node(long parentId, long id, long timestamp, byte serverity, String msg) {
		_parentId = parentId;
		_id = id;
		_timestamp = timestamp;
		_serverity = serverity;
		_message = msg;
	}
	
	public Node(Node parent, byte serverity, String message) {
		this(parent, (parent == null) ? -1L : parent.getId(), serverity, message);
	}
	
	public Node(Node parent, long parentId, byte serverity, String message) {
		// The session comes from the creating thread; LogThread uses it to route the node to
		// listeners.
		this.session = LogManager.getSessionID();
		synchronized (Node.class) {
			this._id = _nextId++;
		}
		_timestamp = System.currentTimeMillis();
		_serverity = serverity;
		if (message == null) {
			message = "";
		}
		_message = message;
		_parent = parent;
		_parentId = parentId;
		// Fehler-Status an alle Elternknoten weitergeben
		if (_serverity == Log.SERVERITY_ERROR) {
			while (parent != null) {
				// Fehler-Status auch bei allen Eltern-Objekten überschreiben
				if (parent._serverity != _serverity) {
					// Hat sich die Fehlermeldung der Parent-Node geändert, so müssen
					// die Daten auch in den Loglistenern geändert werden.
					parent._serverity = _serverity;
					// Log-Eintrag in Liste aufnehmen
					LogManager.addLogEntry(parent);
				}
				parent = parent.getParent();
			}
		}
		// Log-Eintrag in Liste aufnehmen
		LogManager.addLogEntry(this);
	}
	
	public final long getTimestamp() {
		return _timestamp;
	}
	
	public final Node getParent() {
		return _parent;
	}
	
	public final long getParentId() {
		// A live parent takes precedence over the stored id.
		if (_parent != null) {
			return _parent.getId();
		}
		return _parentId;
	}
	
	public final long getId() {
		return _id;
	}
	
	public final int getServerity() {
		return _serverity;
	}
	
	public final String getMessage() {
		return _message;
	}
	
	@Override
	public String toString() {
		Date date = new Date(_timestamp);
		return date.toString() +  " [" + _serverity + "] " + _message;
	}

	/** 
	 * @return returns the session linked with the node
	 */
	public Object getSessionID() {
		return session;
	}
	
}
