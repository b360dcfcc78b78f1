/*
 * Worker that looks up a process by id and kills it; an unknown id is ignored, so perform
 * completes without error.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

public class KillProcessImpl extends BasicWorkerImpl {

	private String _processId;
	
	public KillProcessImpl(String processId) {
		super("Kill process " + processId);
		_processId = processId;
	}
	
	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		IOlapProcess process = IOlapProcess.getProcess(_processId);
		if (process != null) {
			process.kill();
		}
	}

}
