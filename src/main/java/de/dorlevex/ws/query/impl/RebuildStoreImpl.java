/*
 * Reloads a named model in the background and rebuilds the listed stores of it. A model unknown to
 * the model manager is silently skipped.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RebuildStoreImpl extends BasicWorkerImpl {

	private String _modelName;
	private String _storeName[];
	
	public RebuildStoreImpl(String modelName, String[] storeNames) {
		super("Async rebuild of store '" + Arrays.toString(storeNames) + "' of model " + modelName);
		_modelName = modelName;
		_storeName = storeNames;
	}
	
	@Override
	public byte getServerity() {
		return Log.SERVERITY_DEBUG;
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		ModelManager modelManager = Engine.getModelManager();
		Model model = modelManager.getModel(_modelName);
		if (model != null) {
			// The model is looked up first only to check that it exists; the instance that gets
			// rebuilt is the one loadModel returns.
			model = modelManager.loadModel(process, model.getName());
			List<String> names = new ArrayList<String>();
			// Null entries and a null array are filtered out, so rebuildStore receives a possibly
			// empty list of names.
			if (_storeName != null) {
				for (String name : _storeName) {
					if (name != null) {
						names.add(name);
					}
				}
					
			}
			model.rebuildStore(names);
		}
	}

}
