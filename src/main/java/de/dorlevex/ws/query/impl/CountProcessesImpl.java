/*
 * Worker whose perform walks every process from IOlapProcess.listProcesses and adds up a
 * per-process score that getResult returns; needsProcess returns false.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

/**
 * Worker to count processes
 */
public class CountProcessesImpl extends BasicWorkerImpl {
  private int _result;

  /**
   * Constructor
   */
  public CountProcessesImpl() {
    super("Count processes");
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    _result = 0;
    long curTime = System.currentTimeMillis();
    for (IOlapProcess process : IOlapProcess.listProcesses()) {
      // Each process adds 1000 plus its age in milliseconds. The sum is done in long and clamped
      // to Integer.MAX_VALUE before the cast. For example, ages of 500 and 2000 give 1500 and then
      // 4500.
      _result = (int) Math.min(Integer.MAX_VALUE, _result + 1000L + (curTime - process.getStartTime()));
    }
  }

  /**
   * @return result
   */
  public int getResult() {
    return _result;
  }

  @Override
  public boolean needsProcess() {
    return false;
  }
}
