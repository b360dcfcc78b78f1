package de.dorlevex.ws.query.impl;

import de.dorlevex.server.log.LogListener;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.process.IOlapProcess;

/**
 * Worker to create a log listener
 */
public class CreateLogListenerImpl extends BasicWorkerImpl {
  private int     _serverity;
  private boolean _global;

  private long    _result;

  /**
   * Constructor
   * 
   * @param pServerity The serverity for log messages
   * @param pGlobal True, if global log
   */
  public CreateLogListenerImpl(int pServerity, boolean pGlobal) {
    super("Create log listener");

    _serverity = pServerity;
    _global = pGlobal;
  }

  /**
   * The id stored in the result is what GetLogEntriesImpl and DestroyLogListenerImpl take to read
   * from or remove this listener.
   */
  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {

    // one hour
    long ttl = 3600000L;

    // A global listener gets a null session id and is not bound to the caller's session.
    String sessionId = _global ? null : pProcess.getSession().getId();

    LogListener listener = LogManager.createListener(_serverity, sessionId, ttl);

    _result = listener.getId();
  }

  /**
   * @return result
   */
  public long getResult() {
    return _result;
  }
}
