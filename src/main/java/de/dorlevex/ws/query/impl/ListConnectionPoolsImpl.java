/*
 * Worker that produces one multi-line text per registered database. Each text holds the database
 * name and the available connection count, shown as "Unknown" when getAvailable returns -1. It
 * adds a "Used by" list only when there are users and a list of connected thread names only when
 * getUsed is positive. getResult returns null before perform.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.database.Database;

import java.util.ArrayList;
import java.util.List;

public class ListConnectionPoolsImpl extends BasicWorkerImpl {

	private String[] _result;
	
	public ListConnectionPoolsImpl() {
		super("List active connection-pools");
	}

	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		List<String> result = new ArrayList<String>();
		for (Database db : Database.getDatabases()) {
			StringBuffer text = new StringBuffer();
			text.append(db.getName() + "\n");
			text.append("Available connections: " + (db.getAvailable() == -1 ? "Unknown" : Integer.toString(db.getAvailable())) + "\n"); 
			if (db.getUsers().size() > 0) {
				text.append("Used by:" + "\n");
				for (String user : db.getUsers()) {
					text.append("- " + user + "\n");
				}
			}
			if (db.getUsed() > 0) {
				text.append("Connected threads:" + "\n");
				for (Thread t : db.getThreads()) {
					text.append("- " + t.getName() + "\n");
				}
			}
			result.add(text.toString());
		}
		_result = result.toArray(new String[0]);
	}

	public String[] getResult() {
		return _result;
	}
	
}
