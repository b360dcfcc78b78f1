/*
 * Static lifecycle holder for the server. start stores the configuration, sets the
 * persistent-collection limit, logs the start event, clears repository locks, initialises the
 * query processor, and schedules model synchronization and process killing on a daemon timer. It
 * then starts the event log, log manager and task workers. stop closes models and kills sessions,
 * then shuts down the timer and services. The started flag gates start, stop and getConfig, so
 * start must come before stop and before any configuration access.
 */
package de.dorlevex.server;

import de.dorlevex.queryprocessor.processors.QueryProcessorConfig;
import de.dorlevex.server.config.ModelManagerImpl;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.instancemanager.InstanceManager;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicensePool;
import de.dorlevex.server.license.impl.LicensePoolImpl;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.model.tasks.TaskManager;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.Session;
import de.dorlevex.server.util.AutoPersisitentList;
import de.dorlevex.server.util.AutoPersisitentSet;

import java.util.Timer;

public class Engine
{
  /**
   * Delay and period of both timer tasks in milliseconds: 60000 means the first run comes one
   * minute after start, and later runs follow once a minute.
   */
  private static final long WAIT_TIME = 60000;
  private static boolean started = false;
  private static Timer synchronizeThread;
  private static IConfiguration config;

  public static void start(IConfiguration newconfig)
  {
    if (Engine.started)
    {
      throw new RuntimeException("Engine already started");
    }
    if (newconfig == null)
    {
      throw new IllegalArgumentException("Missing configuration");
    }
    Engine.config = newconfig;
    // started must be true before the getConfig calls below, because getConfig throws while it is
    // false.
    Engine.started = true;
    int limit = Engine.config.getPersistentCollectionLimit();
    AutoPersisitentList.setDefaultLimit(limit);
    AutoPersisitentSet.setDefaultLimit(limit);
    Log.info("Starting " + VersionInfo.getProject() + " engine build "
      + VersionInfo.getBuildNumber() + "...");
    EventLog.log(EventLog.EVENT_SYSTEM_START, null, null, null, null, 0L);
    InstanceManager instanceManager = InstanceManager.getSingleton();
    instanceManager.getInstanceNumber();
    Engine.getConfig().getRepository().removeLocks();
    QueryProcessorConfig.init();
    // A daemon timer does not keep the JVM alive. Both tasks share its single thread, so a long
    // synchronize run delays the process killer.
    Engine.synchronizeThread = new Timer("dorleVex Task Scheduler", true);
    Engine.synchronizeThread.schedule(new SynchronizeTimerTask(),
      Engine.WAIT_TIME, Engine.WAIT_TIME);
    Engine.synchronizeThread.schedule(new ProcessKillerTask(), Engine.WAIT_TIME,
      Engine.WAIT_TIME);
    EventLog.start();
    LogManager.init();
    TaskManager.start(Engine.getConfig().getTaskWorkers());
  }

  public static void stop()
  {
    if (!Engine.started)
    {
      throw new RuntimeException("Engine not started");
    }
    // Closing models and killing sessions share one try, and the remaining steps share another.
    // An exception skips the remaining steps of its try, but started is still reset below.
    try
    {
      Log.info("Shutting down engine...");
      IOlapProcess process = new IOlapProcess("Engine shutdown");
      try
      {
        Log.info("Closing all models");
        Engine.getModelManager().closeModels(process);
      }
      finally
      {
        process.setFinished();
      }
      Log.info("Killing all sessions");
      for (Session s : Engine.getConfig().getSessionManager().getSessions())
      {
        s.kill();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    try
    {
      // Cancelling stops further runs of both tasks; a run already in progress is not interrupted.
      Engine.synchronizeThread.cancel();
      InstanceManager.getSingleton().shutdown();
      EventLog.log(EventLog.EVENT_SYSTEM_END, null, null, null, null, 0L);
      EventLog.stop();
      LogManager.stop();
      TaskManager.stop();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    Engine.started = false;
    Log.info("Engine shut down");
  }

  public static IConfiguration getConfig()
  {
    if (!Engine.started)
    {
      throw new RuntimeException("Engine not started");
    }
    return Engine.config;
  }

  public static boolean isStarted()
  {
    return Engine.started;
  }

  public static ModelManager getModelManager()
  {
    return ModelManagerImpl.getInstance();
  }

  /**
   * Reads config directly without the started check, so start must have run at least once.
   */
  public static LicensePool getLicensePool() throws LicenseException
  {
    return LicensePoolImpl.getInstance(Engine.config.isAddFreeLicense());
  }
}
