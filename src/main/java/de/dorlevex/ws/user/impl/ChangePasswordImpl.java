package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;

/**
 * This rather simple helper class is a <code>BasicWorkerImpl</code> and
 * overwrites the method <code>perform</code> which calls 
 * <code>InternalUserServiceImpl.changePassword</code>.
 *
 * @see BasicWorkerImpl
 * @see InternalUserServiceImpl#changePassword(String)
 */
public class ChangePasswordImpl
  extends
    BasicWorkerImpl
{
  
  // ATTRIBUTES
  
  /**
   * The new password.
   */
  private String _newPassword;
  
  // CONSTRUCTORS
  
  /**
   * Creates a <code>ChangePasswordImpl</code> object with the given new 
   * password. This method 
   * is used by the remote <code>UserServiceImpl</code> implementation.
   *
   * @param newPassword New password.
   */
  public ChangePasswordImpl(
    String newPassword
  ) {
    // The log label is fixed text, so the password is not part of it. The password stays in this
    // object only until perform hands it on.
    super("Change password");
    _newPassword= newPassword;
  } // eof constructor
  
  // METHODS
  
  /**
   * Calls <code>getUserService().changePassword</code>.
   *
   * @param process This worker ignores this parameter.
   * 
   * @throws Throwable An <code>Exception</code> that may occur.
   */
  @Override
  public void perform(IOlapProcess process) throws Throwable {
    // No user name goes with the password; the internal changePassword decides which account is
    // affected. Null or empty passwords are not rejected here.
    getUserService().changePassword(_newPassword);
  } // eof public void perform
  
} // eof public class ChangePasswordImpl
