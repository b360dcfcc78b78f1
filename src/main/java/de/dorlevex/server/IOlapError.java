/*
 * Exception for query failures such as timeouts, kills, the per-session process limit and SQL
 * errors, marked as NotLoggedException; IOlapException.convert matches the timeout and kill
 * messages as suffixes to produce this type.
 */
package de.dorlevex.server;

import de.dorlevex.server.log.NotLoggedException;

public class IOlapError extends IOlapException implements NotLoggedException
{
  public static final long serialVersionUID = 1L;
  public static final String MSG_TIMED_OUT = "Query timed out";
  public static final String MSG_KILLED = "Query killed";
  public static final String MSG_MAX_PROCESS_COUNT = "Maximum number of concurrent processes for session reached";

  public IOlapError()
  {
    super();
  }

  public IOlapError(String message)
  {
    super(message);
  }

  public IOlapError(Throwable reason)
  {
    super(reason);
  }

  public IOlapError(String message, Throwable reason)
  {
    super(message, reason);
  }
}
