/*
 * Reads the repository's timestamp for the cleaned path and keeps it for getResult, which returns
 * 0 until perform has run; no access check is made.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

public class GetResourceTimestampImpl extends BasicWorkerImpl {
	private long _result;
	private String	_path;

	public GetResourceTimestampImpl(String path) {
		super("Get resource timestamp");
		_path=path;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path=cleanPath(_path);
		
		_result=getCore().getResourceTimestamp(path);
	}
	
	public long getResult() {
		return _result;
	}
}
