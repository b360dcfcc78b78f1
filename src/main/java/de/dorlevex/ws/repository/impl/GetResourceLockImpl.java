/*
 * Reads the lock the repository reports for the cleaned path and keeps it for getResult. No access
 * check is made, and the result is null before perform runs.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

public class GetResourceLockImpl extends BasicWorkerImpl {
	private String _result;
	private String	_path;

	public GetResourceLockImpl(String path) {
		super("Get resource lock");
		_path=path;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path=cleanPath(_path);
		_result=getCore().getResourceLock(path);
	}
	
	public String getResult() {
		return _result;
	}
}
