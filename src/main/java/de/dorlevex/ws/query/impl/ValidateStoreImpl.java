/*
 * Validates one store of a model. If the model is known, it is loaded through the caller's
 * process, and when the named cube is an OfflineCube that cube validates itself. An unknown model
 * or a cube of another kind ends the call without error.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;

public class ValidateStoreImpl extends BasicWorkerImpl {
	private String	_modelName;
	private String	_storeName;

	public ValidateStoreImpl(String modelName, String storeName) {
		super("Validate store '"+storeName+"' of model "+modelName);
		_modelName=modelName;
		_storeName=storeName;
	}

	/**
	 * Reports debug severity in place of the inherited value.
	 */
	@Override
	public byte getServerity() {
		return Log.SERVERITY_DEBUG;
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		ModelManager modelManager=Engine.getModelManager();
		
		Model model=modelManager.getModel(_modelName);
		if(model!=null){
			//load the model
			model=modelManager.loadModel(process,model.getName());
			
			new ArrayList<String>();
			// The model reference was replaced by the result of loadModel, so the cube is looked
			// up in the loaded model.
			Cube cube=model.getCube(_storeName);
			
			// instanceof already yields false for null, so only OfflineCube stores are validated.
			if(cube!=null&&cube instanceof OfflineCube){
				OfflineCube oc=(OfflineCube)cube;
				oc.validate(process);
			}
		}
	}
}
