package de.dorlevex.ws.query.impl;

import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.process.IOlapProcess;

/**
 * Worker to destroy a log listener
 */
public class DestroyLogListenerImpl extends BasicWorkerImpl {
  private long _logId;

  /**
   * Constructor
   * 
   * @param pLogId The id of the listener
   */
  public DestroyLogListenerImpl(long pLogId) {
    super("Destroy log listener");
    _logId = pLogId;
  }

  /**
   * The id is the one returned by CreateLogListenerImpl.getResult.
   */
  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    LogManager.removeListener(_logId);
  }
}
