/*
 * Background job that reloads a named model and rebuilds all of its stores, logged at info level.
 * Unknown model names do nothing.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class RebuildStoresImpl extends BasicWorkerImpl {

	private String _modelName;
	
	public RebuildStoresImpl(String modelName) {
		super("Rebuild stores of model " + modelName + " async");
		_modelName = modelName;
	}
	
	@Override
	public byte getServerity() {
		return Log.SERVERITY_INFO;
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		ModelManager modelManager = Engine.getModelManager();
		Model model = modelManager.getModel(_modelName);
		if (model != null) {
			model = modelManager.loadModel(process, model.getName());
			model.rebuildStores();
		}
	}

}
