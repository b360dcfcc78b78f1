package de.dorlevex.server.log;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.cursor.BinaryLongObjectInputStream;
import de.dorlevex.btree.cursor.BinaryLongObjectOutputStream;
import de.dorlevex.btree.cursor.Cu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Collects log nodes for one client in a temporary B-tree file until they are fetched with
 * getNextLogEntry.
 */
public class LogListener {
	
	public static long _nextId = 0;
	/**
	 * DataOutputStream.writeUTF rejects strings over 65535 encoded bytes; messages are cut to this
	 * many characters first.
	 */
	public static int MAX_MSG_LEN = 65000; // Limit for UTF-8 encoding
	
	private long			_id;
	private int				_serverity;
	private String			_sessionId;
	private long			_lastUsage = System.currentTimeMillis();
	private long			_maxAge = 0L;
	private ControlledBTree	db;
	private File			file;
	
	public LogListener(int serverity, String sessionId, long maxAge) {
		synchronized (LogListener.class) { _id = _nextId++; }
		_serverity = serverity;
		_sessionId = sessionId;
		_maxAge = maxAge;
		createDatabase();
	}

	private void createDatabase() {
		// Alte Datenbank ggf. schließen
		try {
			if (db != null) {
				db.close();
				db = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Alte Datei ggf. löschen
		try {
			if (file != null) {
				file.delete();
				file = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Datenbank automatisch anlegen
		try {
			// Each listener gets its own temporary file, which is also deleted on JVM exit if
			// close() is never called.
			file = File.createTempFile("loglistener", "db");
			file.deleteOnExit();
			db = ControlledBTree.create(file.getAbsolutePath());
		} catch (Throwable e) { e.printStackTrace(); }
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
	}
	
	public synchronized void close() {
		// Datenbank schliessen und löschen
		try {
			if (db != null) db.close();
		} catch (Throwable e) { e.printStackTrace(); }
		db = null;
		file.delete();
	}
	
	public long getId() {
		return _id;
	}
	
	public int getServerity() {
		return _serverity;
	}
	
	public String getSessionId() {
		return _sessionId;
	}

	public void updateLastUsage() {
		_lastUsage = System.currentTimeMillis();
	}
	
	public long getLastUsage() {
		return _lastUsage;
	}
	
	public void writeLogEntry(Node node) {
		// Falls die Datenbank bereits geschlossen wurde, so wird nichts gemacht
		if (db == null) {
			return;
		}
		// Falls der Log-Eintrag zu niedrige Prioritäten hat, wird diese Ausgabe nicht verarbeitet
		if (node.getServerity() > _serverity) {
			return;
		}
		// Ansonsten wird der Eintrag in der Datenbank nach der Node-ID geloggt
		Cu c = null;
		BinaryLongObjectOutputStream out = null;
		try {
			c = Cu.alloc();
			// The key starts with the node id; a node queued again under the same id, after a
			// severity change, is written under the same key prefix.
			c.append(node.getId());
			BTree tree = db.getDb();
			if (tree == null) {
				throw new IOException("Internal error: Invalid logging-db (missing btree)");
			} else {
				out = new BinaryLongObjectOutputStream(db.getDb(), c);
				DataOutputStream dOut = new DataOutputStream(out);
				dOut.writeLong(node.getParentId());
				dOut.writeLong(node.getTimestamp());
				dOut.writeByte(node.getServerity());
				String msg = node.getMessage();
				if (msg == null) {
					dOut.writeUTF("");
				} else if (msg.length() > MAX_MSG_LEN) {
					dOut.writeUTF(cutUtf(msg.substring(0, MAX_MSG_LEN)));
				} else {
					dOut.writeUTF(cutUtf(msg));
				}
				dOut.flush();
				dOut.close();
			}
		} catch (Throwable e) { e.printStackTrace(); } finally { try { if (out != null) out.close(); } catch (Throwable e) { e.printStackTrace(); } }
	}

	private static String cutUtf(String s) {
		int bytes = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			bytes += (ch >= 0x0001 && ch <= 0x007F) ? 1 : (ch <= 0x07FF ? 2 : 3);
			if (bytes > 65535) return s.substring(0, i);
		}
		return s;
	}

	/**
	 * Takes the first entry in the tree, decodes it and removes it. Polling counts as use, so
	 * removeUnusedListeners keeps the listener while a client keeps reading.
	 */
	public synchronized Node getNextLogEntry() {
		// Falls die Datenbank bereits geschlossen wurde, so wird null returniert
		if ((db == null) || db.isClosed()) {
			return null;
		}
		// Wenn das Timestamp gesetzt wird, kann nicht behauptet werden, dass der Client nicht mehr lebt.
		updateLastUsage();
		// Ansonsten wird der 1. Eintrag in der Datenbank geholt und gelöscht
		Node node = null;
		Cu c = null;
		try {
			c = Cu.alloc();
			if (db.next(c, 0)) {
				// The first long of the key is the node id; the record is read again by that id
				// prefix alone.
				long id = c.longAt(0);
				BinaryLongObjectInputStream in = null;
				try {
					try {
						c.clear().append(id);
						in = new BinaryLongObjectInputStream(db.getDb(), c);
						DataInputStream dIn = new DataInputStream(in);
						long parentId = dIn.readLong();
						long timestamp = dIn.readLong();
						byte serverity = dIn.readByte();
						String message = dIn.readUTF();
						node = new Node(parentId, id, timestamp, serverity, message);
					} finally {
						// Sicherheitshalber in jedem Fall löschen
						c.clear().append(id);
						// Deletes every key that starts with this id, even when decoding failed,
						// so one record cannot hold up the entries behind it.
						int o = c.length();
						while (db.next(c, o)) {
							db.delete(c);
						}
					}
				} finally {
					if (in != null) in.close();
				}
			}
		} catch (Throwable e) { e.printStackTrace(); }
		return node;
	}
	
	public long getMaxAge() {
		return _maxAge;
	}
	
	@Override
	public String toString() {
		return "LogListener " + _id + " (sessionID=" + _sessionId + ", serverity=" + _serverity + ")";
	}

}
