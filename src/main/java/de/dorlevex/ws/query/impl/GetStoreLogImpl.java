/*
 * Worker that finds a model by name and loads it, then looks up the named store as a cube. It
 * returns that cube's log lines only when the cube is an OfflineCube. In every other case, result
 * stays null without an error.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;

/**
 * Worker to get store log
 */
public class GetStoreLogImpl extends BasicWorkerImpl {
  private String _modelName;
  private String _storeName;
  private String[] result;

  /**
   * Constructor
   * 
   * @param pModelName Name of the model
   * @param pStoreName Name of the store
   */
  public GetStoreLogImpl(String pModelName, String pStoreName) {
    super(
        "Get log of store '" + pStoreName + "' of model " + pModelName);

    _modelName = pModelName;
    _storeName = pStoreName;
  }

  /**
   * Sets the severity reported for this worker to debug.
   */
  @Override
  public byte getServerity() {
    return Log.SERVERITY_DEBUG;
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    ModelManager modelManager = Engine.getModelManager();
    Model model = modelManager.getModel(_modelName);
    // An unknown model name leaves result null.
    if (model != null) {
      // The loaded model replaces the instance found by getModel, and the cube is looked up on the
      // loaded one.
      model = modelManager.loadModel(pProcess, model.getName());
      Cube cube = model.getCube(_storeName);
      // A missing cube returns early with result null.
      if (cube == null) {
        return;
      }
      // A cube that is not an OfflineCube returns early with result null.
      if(!(cube instanceof OfflineCube)) {
        return;
      }
      final OfflineCube offlineCube = (OfflineCube)cube;
      result = offlineCube.getLog();
    }
  }
  
  /**
   * @return result
   */
  public String[] getResult() {
    return result;
  }
}
