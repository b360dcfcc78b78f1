/*
 * Creates a new process for the caller's session with the given title and id, and keeps that
 * process's id for getResult, which returns null until perform has run.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

public class StartProcessImpl extends BasicWorkerImpl {
	private String	title;
	private String result;
	private String	id;

	public StartProcessImpl(String title, String id) {
		super("Start process '"+title+"'");
		this.title=title;
		this.id=id;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		IOlapProcess olapProcess=new IOlapProcess(title,process.getSession(),id);
		result=olapProcess.getProcessId();
	}
	
	public String getResult() {
		return result;
	}
}
