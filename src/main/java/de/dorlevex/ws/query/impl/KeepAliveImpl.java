/*
 * Worker that marks the calling process's session as active, with no other effect.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

public class KeepAliveImpl extends BasicWorkerImpl {

	public KeepAliveImpl() {
		super("Keep alive");
	}

	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		serverProcess.getSession().markAsActive();
	}

}
