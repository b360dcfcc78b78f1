/*
 * Looks up a process by id and marks it finished; an id for which getProcess returns null is
 * ignored without any report.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

public class StopProcessImpl extends BasicWorkerImpl {
	private String	_processId;

	public StopProcessImpl(String processId) {
		super("Kill process "+processId);
		_processId=processId;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		IOlapProcess olapProcess=IOlapProcess.getProcess(_processId);
		if(olapProcess!=null)
			olapProcess.setFinished();
	}
}
