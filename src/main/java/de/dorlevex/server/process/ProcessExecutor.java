/*
 * Holds one IOlapProcess and forwards cancellation polls and progress updates to it; setProgress
 * is protected for use by subclasses.
 */
package de.dorlevex.server.process;

import de.dorlevex.server.IOlapException;

public class ProcessExecutor {
	private IOlapProcess process;
	
	public ProcessExecutor(IOlapProcess process) {
		this.process = process;
	}

	public void checkInterrupt() throws IOlapException {
		process.checkInterrupt();
	}

	public IOlapProcess getProcess() {
		return process;
	}
	
	protected void setProgress(int progress) {
		process.setProgress(progress);
	}
}
