/*
 * A worker that rebuilds a model in the background. perform starts a new thread and returns at
 * once, so the caller neither waits nor receives any error from the rebuild. The thread attaches
 * logging to the caller's session and creates its own sub-process on that session. It then reloads
 * the model by name and calls synchronize(true). Failures are only logged. Once the sub-process
 * exists, it is marked finished whether the rebuild succeeded or failed.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class RebuildModelImpl extends BasicWorkerImpl {

	private String _modelName;
	
	public RebuildModelImpl(String modelName) {
		super("Rebuild model " + modelName);
		_modelName = modelName;
	}
	
	@Override
	public byte getServerity() {
		return Log.SERVERITY_INFO;
	}
	
	@Override
	public void perform(final IOlapProcess process) throws Throwable {
		new Thread("dorleVex Model-Rebuild-Thread (" + _modelName + ")") {
			@Override
			public void run() {
				IOlapProcess subProcess = null;
				try {
					LogManager.attachToSession(process.getSession().getId());

					subProcess = new IOlapProcess("Rebuild Model " + _modelName, process.getSession());
					ModelManager modelManager = Engine.getModelManager();
					Model model = modelManager.getModel(_modelName);
					if (model != null) {
						model = modelManager.loadModel(subProcess, model.getName());
						model.synchronize(true);
					}
					
				}
				catch (Throwable e) {
					Log.error(e);
				}
				finally {
					if (subProcess != null) {
						subProcess.setFinished();
					}
				}
			}
		}.start();
	}

}
