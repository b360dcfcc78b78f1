/*
 * Lists models by merging the names the model manager finds with the names of its active models.
 * The merge goes into a sorted set, which drops duplicates. A ModelInfo is then built for each
 * name, and only those whose canExecute flag is set are kept.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.ModelInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements a listing of defined models
 */
public class ListModelsImpl extends BasicWorkerImpl {
	private ModelInfo[] _result;
	
	public ListModelsImpl() {
		super("List models");
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		final String configExtension = ".config";
		
		Collection<String> modelNames = new TreeSet<String>();
		
		ModelManager modelManager = Engine.getModelManager();
		modelNames.addAll(modelManager.findModelNames());
		// The active models are copied into a new list before iterating, so the loop does not walk
		// the manager's collection directly.
		for (Model model : new ArrayList<Model>(modelManager.getActiveModels())) {
			modelNames.add(model.getName());
		}
		
		List<ModelInfo> result = new ArrayList<ModelInfo>();
		for (String name : modelNames) {
			try {
				ModelInfo modelInfo = InfoCreator.createModelInfo(
						process, name, this, false);
				if (modelInfo.canExecute) {
					result.add(modelInfo);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				// Skip models whose info cannot be created
			}
		}
		
		_result = result.toArray(new ModelInfo[0]);
	}
	
	public ModelInfo[] getResult() {
		return _result;
	}
}
