package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.UserInfo;

/**
 * This class adds a user. It is a <code>BasicWorkerImpl</code> and overwrites
 * the method <code>perform</code> which calls <code>addUser</code>.
 *
 * @see BasicWorkerImpl
 * 
 * @see UserInfo
 * @see InternalUserServiceImpl#addUser(UserInfo)
 */
public class AddUserImpl
  extends
    BasicWorkerImpl
{
 // ATTRIBUTES
  
  /**
   * <code>UserInfo</code> object with details about the user.
   */
  private UserInfo _user;
  
 // CONSTRUCTORS
  
  /**
   * Creates an <code>AddUserImpl</code> object with
   * the given user details. This constructor is used by the remote 
   * <code>UserServiceImpl</code> implementation.
   *
   * @param user <code>UserInfo</code> object with details about the user.
   */
  public AddUserImpl(
    UserInfo user
  ) {
    // The superclass constructor fetches the internal service while this worker is built, so a
    // lookup failure is thrown here rather than from perform.
    super("Add user");
    _user= user;
  } // eof constructor
    
  // METHODS
  
  /**
   * Calls <code>addUser</code>.
   *
   * @param process This worker ignores this parameter.
   * 
   * @throws Throwable An <code>Exception</code> that may occur.
   */
  @Override
  public void perform(IOlapProcess process) throws Throwable {
    // The process argument is ignored. The UserInfo reaches the internal addUser unchanged; a null
    // value is not caught here.
    getUserService().addUser(_user);
  } // eof public void perform
  
} // eof public class AddUserImpl
