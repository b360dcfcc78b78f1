/*
 * Copies one repository resource to a new path after both paths are cleaned, requiring execute
 * access on the source and admin access on the target.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public class CopyResourceImpl extends BasicWorkerImpl {
	private String	_oldName;
	private String	_newName;

	public CopyResourceImpl(String oldName, String newName) {
		super("Copy resource");
		_oldName=oldName;
		_newName=newName;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String oldName=cleanPath(_oldName);
		String newName=cleanPath(_newName);
		
		if(!checkAccess(process.getSession(),"execute",oldName) || !canAdmin(process.getSession(),newName))
			throw new IOException("Access denied");

		// When source and target are the same, the call ends without copying, but only after
		// access has been granted.
		if(oldName.equals(newName))
			return;
		
		getCore().copyResource(oldName, newName);
	}
}
