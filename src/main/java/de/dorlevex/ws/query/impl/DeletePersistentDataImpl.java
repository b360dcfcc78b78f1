/*
 * Worker that first removes the named model from the model manager and then deletes every direct
 * entry of that model's data folder. It stops with an IOlapException at the first entry that
 * cannot be deleted.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;

import java.io.File;

/**
 * Worker to delete the persistent data of a model
 */
public class DeletePersistentDataImpl extends BasicWorkerImpl {
  private String _modelName;

  /**
   * Constructor
   * 
   * @param pModelName Name of the model
   */
  public DeletePersistentDataImpl(String pModelName) {
    super("Delete persistent data of model " + pModelName);

    _modelName = pModelName;
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    // Because the model is removed before any file is touched, it stays removed even if a later
    // delete fails.
    Engine.getModelManager().removeModel(pProcess, _modelName);

    File dataFolder = new File(Engine.getConfig().getDataPath()
        + File.separator + ModelHelper.getDataFolderName(_modelName));
    // listFiles returns null when the folder is missing or is not a directory, and in that case
    // nothing is deleted.
    File children[] = dataFolder.listFiles();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (children[i].exists()) {
          // File.delete fails on a non-empty subdirectory, so a nested folder with content raises
          // the exception here.
          if (!children[i].delete()) {
            throw new IOlapException(
                "Error when deleting persistent data ( unable to delete file "
                    + children[i] + " )");
          }
        }
      }
    }
  }
}
