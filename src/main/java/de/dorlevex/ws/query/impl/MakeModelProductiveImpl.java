/*
 * Asks the model manager to make the named temporary model productive and keeps the integer it
 * returns for getResult.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;

/**
 * Makes a temporary model productive.
 */
public class MakeModelProductiveImpl extends BasicWorkerImpl {
	/** Name of the temporary model */
	private String _modelName;
	
	/**
	 * Stays 0 until makeProductive returns; if it throws, the value is left unchanged.
	 */
	private int _result = 0;
	
	public MakeModelProductiveImpl(String modelName) {
		super("Making temp-model " + modelName + " productive");
		_modelName = modelName;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		// The debug entry is pushed before the work and popped in finally, so the log stack is
		// restored even when makeProductive throws.
		Log.push(Log.debug("Publishing model " + _modelName));
		try {
			ModelManager modelManager = Engine.getModelManager();
			_result = modelManager.makeProductive(process, _modelName);
		} finally {
			Log.pop();
		}
	}
	
	public int getResult() {
		return _result;
	}
}
