package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

/**
 * Worker to get a cached query-string
 */
public class GetCachedQueryStringImpl extends BasicWorkerImpl {
  private long id;
  private String result;

  /**
   * Constructor
   * 
   * @param pId Id of the query
   */
  public GetCachedQueryStringImpl(long pId) {
    super("Get cached query-string " + pId);
    id = pId;
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    // The cache key is the prefix plus the id, e.g. id 42 gives "requestcache.42".
    result = QueryCache.getInstance().get("requestcache." + id);
  }

  /**
   * @return result
   */
  public String getResult() {
    return result;
  }

  /**
   * Like CountProcessesImpl, this worker reports that it needs no process.
   */
  @Override
  public boolean needsProcess() {
    return false;
  }
}
