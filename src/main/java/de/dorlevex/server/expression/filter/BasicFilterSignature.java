package de.dorlevex.server.expression.filter;

import de.dorlevex.server.expression.SignatureImpl;

public abstract class BasicFilterSignature extends SignatureImpl
{
  /**
   * All subclasses report the group "Filter" unless they override this.
   */
  @Override
  public String getGroup ()
  {
    return "Filter";
  }
}
