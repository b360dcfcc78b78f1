/*
 * Message-only error the matrix throws when a key's grant check fails.
 */
package de.dorlevex.server.matrix.impl;

import de.dorlevex.server.IOlapError;

/** Access error. */
public class AccessError extends IOlapError
{
  public AccessError(String msg)
  {
    super(msg);
  }
}
