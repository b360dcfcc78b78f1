/*
 * Checked base exception of the server, with static convert methods that map any Throwable onto
 * this type or its IOlapError subclass.
 */
package de.dorlevex.server;

import de.dorlevex.sql.IOlapSQLException;

import java.sql.SQLException;

public class IOlapException extends Exception
{
  public static final long serialVersionUID = 1L;

  public IOlapException()
  {
    super();
  }

  public IOlapException(String message)
  {
    super(message);
  }

  /**
   * A null message falls back to the cause's message, and to an empty string when both are null.
   */
  public IOlapException(String message, Throwable reason)
  {
    super(message == null ? (reason == null ? "" : reason.getMessage()) : message);
    if (reason != null)
    {
      initCause(reason);
    }
  }

  public IOlapException(Throwable reason)
  {
    super(reason == null ? "" : reason.getMessage());
    if (reason != null)
    {
      initCause(reason);
    }
  }

  /**
   * Returns IOlapException instances unchanged and wraps SQL exceptions as IOlapError. Otherwise
   * it checks the message suffix: Worker: Query timed out gives an IOlapError with message Query
   * timed out, and any other message gives a plain wrapper.
   */
  public static IOlapException convert(Throwable e)
  {
    if (e instanceof IOlapException)
    {
      return (IOlapException)e;
    }
    if (e instanceof IOlapSQLException)
    {
      return new IOlapError(e);
    }
    if (e instanceof SQLException)
    {
      return new IOlapError(e);
    }
    String message = e.getMessage();
    if (message == null)
    {
      return new IOlapException(e);
    }
    if (message.endsWith(IOlapError.MSG_TIMED_OUT))
    {
      return new IOlapError(IOlapError.MSG_TIMED_OUT, e);
    }
    if (message.endsWith(IOlapError.MSG_KILLED))
    {
      return new IOlapError(IOlapError.MSG_KILLED, e);
    }
    return new IOlapException(e);
  }

  /**
   * Unlike convert(e), an IOlapException that is not an IOlapError is wrapped again, carrying the
   * new message.
   */
  public static IOlapException convert(Throwable e, String message)
  {
    if (e instanceof IOlapError)
    {
      return new IOlapError(message, e);
    }
    if (e instanceof IOlapSQLException)
    {
      return new IOlapError(message, e);
    }
    if (e instanceof SQLException)
    {
      return new IOlapError(message, e);
    }
    return new IOlapException(message, e);
  }
}
