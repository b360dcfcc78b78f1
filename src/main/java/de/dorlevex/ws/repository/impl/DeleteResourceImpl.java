/*
 * Deletes one resource at the cleaned path; a session without admin access on that path gets an
 * IOException, and the repository is never called.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public class DeleteResourceImpl extends BasicWorkerImpl {

	private String _path;

	public DeleteResourceImpl(String path) {
		super("Delete resource");
		_path=path;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path=cleanPath(_path);
		
		if(!canAdmin(process.getSession(),path))
			throw new IOException("Access denied");
		
		getCore().deleteResource(path);
	}
}
