package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.ModelInfo;

/**
 * Worker to get model info
 */
public class GetModelInfoImpl extends BasicWorkerImpl {
  private String    name;
  private boolean   reload;
  private ModelInfo result;

  /**
   * Constructor
   * 
   * @param pName Name of the model
   * @param pReload Reload flag
   */
  public GetModelInfoImpl(String pName, boolean pReload) {
    super("Get info for model '" + pName + "'");
    name = pName;
    reload = pReload;
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    // This worker is passed along and the reload flag is forwarded unchanged.
    result = InfoCreator.createModelInfo(pProcess, name, this, reload);
  }

  /**
   * @return the result
   */
  public ModelInfo getResult() {
    return result;
  }
}
