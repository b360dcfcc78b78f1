/*
 * Removes a named model on a separate thread, so perform returns before removal ends. The caller's
 * process is handed to removeModel, and any Exception is only logged; Errors are not caught by
 * this handler.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;

public class StopModelImpl extends BasicWorkerImpl {
	private String	_modelName;

	public StopModelImpl(String modelName) {
		super("Stop of model "+modelName+" async");
		_modelName=modelName;
	}

	@Override
	public void perform(final IOlapProcess process) throws Throwable {
		Thread t=new Thread(){
			@Override
			public void run() {
				try {
					ModelManager manager=Engine.getModelManager();
					manager.removeModel(process, _modelName);
				} catch (Exception e) {
					Log.error(e);
				}
			}
		};
		t.start();
	}
}
