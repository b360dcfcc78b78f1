/*
 * A worker that queues a rebuild of one named dimension within the calling process. It attaches
 * logging to the process's session, asks the engine's model manager for the model by name, reloads
 * it through that same process, and adds a RebuildDimensionTask for the dimension to the model. If
 * the model manager knows no model of that name, nothing is queued. Any failure is logged and
 * rethrown to the caller.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.tasks.RebuildDimensionTask;
import de.dorlevex.server.process.IOlapProcess;

public class RebuildDimensionImpl extends BasicWorkerImpl {

	private String _modelName;
	private String _dimensionName;
	
	public RebuildDimensionImpl(String modelName, String dimensionName) {
		super("Rebuild dimension " + dimensionName + " of model " + modelName);
		_modelName = modelName;
		_dimensionName = dimensionName;
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		try {
			// Done first, so every later step, including the error logging in the catch block,
			// runs after the session is attached.
			LogManager.attachToSession(process.getSession().getId());

			ModelManager modelManager = Engine.getModelManager();
			Model model = modelManager.getModel(_modelName);
			if (model != null) {
				model = modelManager.loadModel(process, model.getName());
				Dimension dimension = model.getDimension(_dimensionName);
				RebuildDimensionTask task = new RebuildDimensionTask(model, dimension);
				model.addTask(task);
			}

		}
		catch (Throwable e) {
			Log.error(e);
			throw e;
		}
	}

}
