/*
 * Copies a repository folder after requiring admin access on the target and execute access on the
 * source, with both paths cleaned first.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public class CopyFolderImpl extends BasicWorkerImpl {
	private String	_oldFolderName;
	private String	_newFolderName;

	public CopyFolderImpl(String oldFolderName, String newFolderName) {
		super("Copy folder");
		_oldFolderName=oldFolderName;
		_newFolderName=newFolderName;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String oldFolderName=cleanPath(_oldFolderName);
		String newFolderName=cleanPath(_newFolderName);

		if(!canAdmin(process.getSession(),newFolderName) || !checkAccess(process.getSession(),"execute",oldFolderName))
			throw new IOException("Access denied");

		// Copying a folder onto itself does nothing, but only after the access check above has
		// passed. Appending a slash before the prefix test makes a/b to a/b/c recursive, while a/b
		// to a/bc is allowed.
		if(newFolderName.equals(oldFolderName))
			return;

		//check for recursions
		if((newFolderName+"/").startsWith(oldFolderName+"/"))
			throw new IOException("Recursive folder-copy");
		
		getCore().copyFolder(oldFolderName, newFolderName);
	}
}
