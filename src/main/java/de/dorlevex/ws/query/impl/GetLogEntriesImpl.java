/*
 * Worker that drains up to MAX_LOGPACKAGE entries from the log listener with the given id. It
 * converts each entry into a LogEntry with string ids and timestamps and a severity name, and
 * returns them as an array. An unknown listener id yields an empty array, not null.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogListener;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.log.Node;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker to get log entries
 */
public class GetLogEntriesImpl extends BasicWorkerImpl {
  /**
   * Upper bound on entries returned by one call.
   */
  private static final int MAX_LOGPACKAGE = 1000;
  private long             _logId;
  private LogEntry         _result[];

  /**
   * Constructor
   * 
   * @param pLogId Id of the log-listener
   */
  public GetLogEntriesImpl(long pLogId) {
    super("Get log entries");

    _logId = pLogId;
  }

  @Override
  public void perform(IOlapProcess pProcess) throws Throwable {
    List<LogEntry> result = new ArrayList<LogEntry>();
    LogListener listener = LogManager.getListener(_logId);
    if (listener != null) {
      int count = 0;
      // Pre-increment makes count run from 1 to 1000, so at most 1000 entries are read. When count
      // reaches 1001 the loop stops.
      while (++count <= MAX_LOGPACKAGE) {
        Node logEntry = listener.getNextLogEntry();
        if (logEntry != null) {
          LogEntry resultEntry = new LogEntry();
          resultEntry.id = Long.toString(logEntry.getId());
          // A negative parent id is treated as having no parent, so parentid stays null.
          if (logEntry.getParentId() >= 0) {
            resultEntry.parentid = Long.toString(logEntry.getParentId());
          }
          resultEntry.timestamp = Long.toString(logEntry.getTimestamp());
          resultEntry.message = logEntry.getMessage();
          // A severity value that matches none of these cases leaves the serverity field null.
          switch (logEntry.getServerity()) {
          case Log.SERVERITY_NONE:
            resultEntry.serverity = "NONE";
            break;
          case Log.SERVERITY_ERROR:
            resultEntry.serverity = "ERROR";
            break;
          case Log.SERVERITY_WARN:
            resultEntry.serverity = "WARN";
            break;
          case Log.SERVERITY_INFO:
            resultEntry.serverity = "INFO";
            break;
          case Log.SERVERITY_DEBUG:
            resultEntry.serverity = "DEBUG";
            break;
          case Log.SERVERITY_TRACE:
            resultEntry.serverity = "TRACE";
            break;
          }
          result.add(resultEntry);
        } else {
          // The loop ends early as soon as the listener returns no entry.
          break;
        }
      }
    }
    _result = result.toArray(new LogEntry[0]);
  }

  /**
   * @return result
   */
  public LogEntry[] getResult() {
    return _result;
  }
}
