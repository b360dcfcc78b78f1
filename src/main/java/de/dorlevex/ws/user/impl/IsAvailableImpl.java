/*
 * Worker that asks the user service whether it is available and keeps the answer, which getResult
 * returns after perform has run.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;

public class IsAvailableImpl extends BasicWorkerImpl {
	private boolean _result;

	public IsAvailableImpl() {
		super("Check userService for availbility");
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		_result = getUserService().isAvailable();
	}

	public boolean getResult() {
		return _result;
	}

	@Override
	public boolean needsProcess() {
		return false;
	}
}
