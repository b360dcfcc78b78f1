/*
 * Starts loading a named model on a separate thread, so the caller's perform returns at once. The
 * thread first attaches itself to the caller's session id in LogManager, then runs the load under
 * its own sub-process created for that session. Failures never reach the caller: IOlapError
 * messages are logged as warnings and anything else as errors.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapError;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.process.IOlapProcess;

public class StartModelImpl extends BasicWorkerImpl {
	private String	_modelName;

	public StartModelImpl(String modelName) {
		super("Load Model "+modelName);
		_modelName=modelName;
	}

	@Override
	public void perform(final IOlapProcess process) throws Throwable {
		Thread t=new Thread("dorleVex Model-Load-Thread ("+_modelName+")"){
			@Override
			public void run() {
				IOlapProcess subProcess=null;
				try{
					LogManager.attachToSession(process.getSession().getId());
					subProcess=new IOlapProcess("Load Model "+_modelName,process.getSession());
					ModelManager manager=Engine.getModelManager();
					manager.loadModel(subProcess, _modelName);
				}catch(IOlapError error){
					Log.warn(error.getMessage());
				}catch(Throwable th){
					Log.error(th);
				}finally{
					// The sub-process is marked finished whether the load succeeded or failed; if
					// its constructor threw, there is nothing to finish.
					if(subProcess!=null)
						subProcess.setFinished();
				}
			}
		};
		t.start();
	}
}
