/*
 * Worker that returns the strings produced by ControlledBTree.dumpDatabases; getResult is null
 * until perform has run.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.process.IOlapProcess;

public class ListDatabaseFilesImpl extends BasicWorkerImpl {

	private String[] _result;
	
	public ListDatabaseFilesImpl() {
		super("List database files");
	}

	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		_result = ControlledBTree.dumpDatabases();
	}

	public String[] getResult() {
		return _result;
	}
	
}
