/*
 * Loads a named model on the calling thread under the caller's own process, so perform returns
 * only when the load ends and any failure propagates to the caller.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.process.IOlapProcess;

public class StartModelSyncImpl extends BasicWorkerImpl {
	private String	_modelName;

	public StartModelSyncImpl(String modelName) {
		super("Load Model "+modelName);
		_modelName=modelName;
	}

	@Override
	public void perform(final IOlapProcess process) throws Throwable {
		ModelManager manager=Engine.getModelManager();
		manager.loadModel(process, _modelName);
	}
}
