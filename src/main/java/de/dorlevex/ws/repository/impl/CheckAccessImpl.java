/*
 * Answers whether the session may perform a given action on a path. The path is cleaned first, and
 * the answer is kept for getResult, which returns false until perform has run.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

public class CheckAccessImpl extends BasicWorkerImpl {
	private String	_action;
	private String	_path;
	private boolean	_result;

	public CheckAccessImpl(String action,String path) {
		super("Check access");
		_action=action;
		_path=path;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path=cleanPath(_path);
		_result=checkAccess(process.getSession(), _action,path);
	}
	
	public boolean getResult() {
		return _result;
	}
}
