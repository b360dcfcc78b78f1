/*
 * Base for the repository workers: it declares that they need no process of their own and gives
 * them the configured repository, path cleaning, and an admin check.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.Session;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.util.file.FileUtils;
import de.dorlevex.ws.ServiceWorker;

public abstract class BasicWorkerImpl extends ServiceWorker {
	
	public BasicWorkerImpl(String logInfo) {
		super(logInfo);
	}

	@Override
	public boolean needsProcess() {
		return false;
	}

	protected IRepository getCore(){
		return Engine.getConfig().getRepository();
	}
	
	protected String cleanPath(String path) {
		return FileUtils.cleanPath(path);
	}

	/**
	 * Admin rights are tested as the access action named admin on the given path, through the
	 * inherited checkAccess.
	 */
	protected boolean canAdmin(Session session,String path) throws Exception {
		return checkAccess(session, "admin",path);
	}
}
