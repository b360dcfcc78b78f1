/*
 * Deletes the repository folder at the cleaned path only after the session passes the admin check;
 * otherwise an IOException is thrown before anything is removed.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public class DeleteFolderImpl extends BasicWorkerImpl {
	private String	_path;

	public DeleteFolderImpl(String path) {
		super("Delete folder");
		_path=path;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path=cleanPath(_path);
		
		if(!canAdmin(process.getSession(),path))
			throw new IOException("Access denied");
		getCore().deleteFolder(path);
	}
}
