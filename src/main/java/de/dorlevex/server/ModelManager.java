package de.dorlevex.server;

import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Collection;

/**
 * Model access for the engine, obtained through Engine.getModelManager. findModelNames must return
 * a modifiable collection, because SynchronizeTimerTask adds the active model names to it. The set
 * of active models may change during iteration, so callers copy getActiveModels first. loadModel
 * is called with a process whose timeout was set beforehand. For auto-start, that call runs on a
 * separate thread. closeModels runs during engine shutdown before sessions are killed.
 * isActiveModel and isBuilding decide whether auto-start loads a model.
 */
public interface ModelManager
{
  /**
   * Makes the model known to the engine
   * @param model Model object to add
   * @throws IOlapException Something went wrong
   */
  public void addModel(Model model) throws IOlapException;

  /**
   * Retrieves the model having the given name
   * @param modelName Name of the model
   * @throws IOlapException Model was not found or something went wrong
   */
  public Model getModel(String modelName) throws IOlapException;

  /**
   * Returns a currently active instance of the model having the given name
   * @param modelName Name of requested model
   * @return Model object
   * @throws IOlapException Model was not found or something went wrong
   */
  public Model loadModel(IOlapProcess process, String modelName)
    throws IOlapException, InterruptedException;

  /**
   * @param modelName Model name to check
   * @return true if the model is currently active (means started and not stopped)
   */
  public boolean isActiveModel(String modelName);

  /**
   * Retrieves the names of all models that are associated in any way with this engine
   * @return Collection of model names
   * @throws IOlapException Something went wrong
   */
  public Collection<String> findModelNames() throws IOlapException;

  /**
   * Removes all data of the model having the given name
   * @param process Process carrying out the request
   * @param modelName Name of the model
   * @throws IOlapException Something went wrong
   */
  public void removeModel(IOlapProcess process, String modelName)
    throws IOlapException;

  /**
   * Returns all currently active models
   * @return Collection of model objects
   */
  public Collection<Model> getActiveModels();

  /**
   * Closes all models where no user session exists and the engine was idle for more than the given time
   * @param process Controlling process
   * @param idleThresholdTime Time in milliseconds
   */
  public void removeIdleModels(IOlapProcess process, long idleThresholdTime);

  /**
   * Creates a temporary model for the given user and model.
   * @param process Controlling process
   * @param sourceName Name of the source node of the adhoc query
   * @param infoName Name of the info node of the adhoc query
   * @throws IOlapException Something went wrong
   */
  public void createAdhocModel(IOlapProcess process, String infoName, String sourceName)
    throws IOlapException;

  /**
   * Closes the supplied model if necessary or its parent model in case its temporary
   * @param process Process his id is used for logging
   * @param model Model to be closed
   */
  public void closeModel(IOlapProcess process, Model model) throws IOlapException;

  /**
   * Closes all models without the need of synchronizing
   */
  public void closeModels(IOlapProcess process);

  /**
   * Checks whether the model is currently in rebuilding state
   * @param modelName Name of the model
   * @return True if models rebuilding process is active
   */
  public boolean isBuilding(String modelName);

  /**
   * Decides whether the supplied model name belongs to a temporary model.
   * @param modelName Name of a model
   * @return True if the model belongs to a temporary model.
   */
  public boolean isTempModelName(String modelName);

  /**
   * @param process Controlling process
   */
  public int makeProductive(IOlapProcess process, String modelName) throws IOlapException;
}
