/*
 * Worker that reports the progress of each requested process, with the results in the same order
 * as the ids. A null id yields 0. An unknown id throws IOlapError, which aborts the whole call
 * without a partial result.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker to determine progress
 */
public class GetProgressImpl extends BasicWorkerImpl {
  private String[]   processIds;
  private Integer[]  result;

  /**
   * @param pProcessIds Ids of the processes
   */
  public GetProgressImpl(String[] pProcessIds) {
    super("Get progress");
    processIds = pProcessIds;
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    List<Integer> progress = new ArrayList<Integer>();
    // processIds must be non-null, because iterating a null array throws a NullPointerException.
    for (String processId : processIds) {
      if (processId == null) {
        progress.add(0);
      } else {
        IOlapProcess srcProcess = IOlapProcess.getProcess(processId);
        if (srcProcess == null) {
          throw new IOlapError("Unknown process " + processId);
        }
        progress.add(srcProcess.getProgress());
      }
    }
    // The array has one element per id, at matching positions.
    result = progress.toArray(new Integer[] {});
  }

  /**
   * @return result
   */
  public Integer[] getResult() {
    return result;
  }
}
