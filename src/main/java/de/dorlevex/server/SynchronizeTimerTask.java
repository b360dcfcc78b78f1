package de.dorlevex.server;

import de.dorlevex.server.config.ModelFactory;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.xml.data.config.ConfigurationType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * Periodic maintenance run every 60 seconds by the engine timer. Each step catches its own errors,
 * so one failing step does not stop the others.
 */
public class SynchronizeTimerTask extends TimerTask
{

  @Override
  public void run()
  {
    try
    {
      doSynchronize();
      removeUnusedDataFolders();
      // The empty string is the repository root. The search recurses into visible subfolders.
      autoStartModels("");
      ControlledBTree.suspendUnusedDatabases();
    }
    catch (Throwable e)
    {
      Log.error(e);
    }
  }

  private void doSynchronize()
  {
    try
    {
      IOlapProcess process = new IOlapProcess("Synchronize models");
      try
      {
        ModelManager modelManager = Engine.getModelManager();
        long tempIdleModelShutdownTime = Engine.getConfig().getTempModelShutdownTime();
        modelManager.removeIdleModels(process, tempIdleModelShutdownTime);
        /*
         *  Snapshot of all active models, as the set of active models
         *  may change during iteration.
         */
        Collection<Model> models = new ArrayList<Model>(modelManager.getActiveModels());
        for (Model model : models)
        {
          if (model != null && model.getState() == Model.STATE_ONLINE)
          {
            // The deadline is reset for each model, so each model gets its full build timeout
            // instead of sharing one budget.
            process.setTimeoutTimestamp(System.currentTimeMillis()
              + model.getBuildTimeout());
            try
            {
              // Uses the instance that loadModel returns, which may differ from the snapshot
              // entry.
              model = modelManager.loadModel(process, model.getName());
              model.synchronize(false);
            }
            catch (Throwable e)
            {
              // Errors are logged per model, so the remaining models still synchronize.
              Log.error(e);
            }
          }
        }
      }
      finally
      {
        process.setFinished();
      }
    }
    catch (Throwable e)
    {
      Log.error(e);
    }
  }

  /**
   * Removes all folders in the dorleVex data directory that belong to no
   * known model, and all temporary model folders that have not been modified
   * within twice the temporary model shutdown time.
   */
  private void removeUnusedDataFolders()
  {
    try
    {
      ModelManager modelManager = Engine.getModelManager();
      // Active models are added so that their folders are kept even if findModelNames does not
      // list them.
      Collection<String> modelNames = modelManager.findModelNames();
      for (Model model : new ArrayList<Model>(modelManager.getActiveModels()))
      {
        modelNames.add(model.getName());
      }
      Set<String> convertedNames = new HashSet<String>();
      for (String modelName : modelNames)
      {
        // Folder names are compared in converted form, not as raw model names.
        String convertedName = ModelHelper.getDataFolderName(modelName);
        convertedNames.add(convertedName);
      }
      long tempIdleModelShutdownTime = Engine.getConfig().getTempModelShutdownTime();
      // Temporary folders get twice the shutdown time, e.g. with 600000 ms, a folder untouched for
      // more than 1200000 ms (20 minutes) is deleted.
      long minLastModified = System.currentTimeMillis() - (tempIdleModelShutdownTime * 2);
      String dataPath = Engine.getConfig().getDataPath();
      File dataFolder = new File(dataPath);
      File[] files = dataFolder.listFiles();
      // listFiles returns null when the path is missing or is not a directory.
      if (files != null)
      {
        for (int n = 0; n < files.length; n++)
        {
          if (files[n].isDirectory())
          {
            // A folder that cannot be checked or deleted is logged and skipped, and the loop goes
            // on.
            try
            {
              String name = files[n].getName();
              // Names containing "__tmp__" are judged by age only, never by the set of known
              // names.
              if (name.indexOf("__tmp__") == -1)
              {
                if (!convertedNames.contains(name))
                {
                  FileUtils.deleteDirectory(files[n]);
                }
              }
              else
              {
                if (files[n].lastModified() < minLastModified)
                {
                  FileUtils.deleteDirectory(files[n]);
                }
              }
            }
            catch (Throwable e)
            {
              Log.error(e);
            }
          }
        }
      }
    }
    catch (Throwable e)
    {
      Log.error(e);
    }
  }

  /**
   * Starts all models defined to run autostart
   * @param folder Folder to search in
   */
  private void autoStartModels(String folder)
  {
    try
    {
      ModelManager modelManager = Engine.getModelManager();
      IRepository repository = Engine.getConfig().getRepository();
      String[] files = repository.listResources(folder, null);
      for (int n = 0; n < files.length; n++)
      {
        if (files[n].endsWith(Constants.EXTENSION_CONFIG))
        {
          // The model name is the resource name up to the last dot, e.g. "sales.config" gives
          // "sales".
          int index = files[n].lastIndexOf(".");
          String modelName = files[n].substring(0, index);
          /*
           * Only start models that are inactive or failed to load,
           * and that are not currently building.
           */
          if (!modelManager.isActiveModel(modelName)
            || ModelFactory.getLastError(modelName) != null)
          {
            // Models that are building are left alone, so auto-start never loads a model during
            // its rebuild.
            if (!modelManager.isBuilding(modelName))
            {
              try
              {
                byte[] data = repository.loadResource(files[n]);
                ConfigurationType config = XMLHelper.unmarshal(
                  data, ConfigurationType.class);
                // Only configurations with auto-start set are started. Unreadable configurations
                // are logged and skipped.
                if (config.isAutoStart())
                {
                  startModel(config, modelName);
                }
              }
              catch (Throwable e)
              {
                Log.error(e);
              }
            }
          }
        }
      }
      files = repository.listFolders(folder, null);
      for (int n = 0; n < files.length; n++)
      {
        // Hidden folders are not searched.
        if (de.dorlevex.util.file.FileUtils.isVisible(files[n]))
        {
          autoStartModels(files[n]);
        }
      }
    }
    catch (Throwable e)
    {
      Log.error(e);
    }
  }

  /**
   * Starts the model in a separate thread
   * @param config Configuration of the model
   * @param modelName Name of the model
   */
  private void startModel(ConfigurationType config, String modelName)
  {
    // Loading runs on its own thread, so the timer thread is not blocked while a model loads.
    new Thread("dorleVex Model-Load-Thread (" + modelName + ")")
    {
      @Override
      public void run()
      {
        IOlapProcess process = null;
        try
        {
          process = new IOlapProcess("Auto-start model " + modelName);
          // The load timeout is in seconds, e.g. 300 sets the deadline 300000 ms ahead.
          process.setTimeoutTimestamp(
            System.currentTimeMillis() + (config.getLoadTimeout() * 1000));
          // The log context attached here is always detached in finally, even when loading fails.
          LogManager.attachToThread(process.getName(),
            Log.SERVERITY_DEBUG, process.getSession().getId());
          ModelManager modelManager = Engine.getModelManager();
          modelManager.loadModel(process, modelName);
        }
        catch (Throwable e)
        {
          // Load errors are logged here. The finally block still runs.
          Log.error(e);
          return;
        }
        finally
        {
          LogManager.detachFromThread();
          // process is null when its constructor threw.
          if (process != null)
          {
            process.setFinished();
          }
        }
      }
    }.start();
  }
}
