package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;

/**
 * Thrown by the ExpressionParser when an expression text cannot be parsed. Its message carries the
 * "Error near" location once the parser has added it.
 */
public class ParseException extends IOlapException
{
  public static final long serialVersionUID = 1L;

  public ParseException(String message)
  {
    super(message);
  }

  public ParseException(String message, Throwable reason)
  {
    super(message, reason);
  }
}
