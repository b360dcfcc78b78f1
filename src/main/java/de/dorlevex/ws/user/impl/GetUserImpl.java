package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.UserInfo;

/**
 * This class returns information about a user. It is a 
 * <code>BasicWorkerImpl</code> and overwrites the method <code>perform</code> 
 * which calls <code>getUser</code>.
 *
 * @see BasicWorkerImpl
 * 
 * @see UserInfo
 * @see InternalUserServiceImpl#getUser(String)
 */
public class GetUserImpl
  extends
    BasicWorkerImpl
{
 // ATTRIBUTES
  
  /**
   * User name.
   */
  private String _userName;
  
  /**
   * Information about the user.
   */
  private UserInfo _result;
  
 // CONSTRUCTORS
  
  /**
   * Creates an <code>GetUserImpl</code> object with
   * the user name. This constructor is used by the remote 
   * <code>UserServiceImpl</code> implementation.
   *
   * @param userName User name.
   */
  public GetUserImpl(
    String userName
  ) {
    // Stores the name for later. The internal getUser is not called until perform runs.
    super("Get user");
    _userName= userName;
  } // eof constructor
    
  // METHODS
  
  /**
   * Calls <code>getUser</code>. The result can be fetched by calling
   * <code>getResult</code>.
   *
   * @param process This worker ignores this parameter.
   * 
   * @throws Throwable An <code>Exception</code> that may occur.
   * 
   * @see #getResult()
   */
  @Override
  public void perform(IOlapProcess process) throws Throwable {
    // The process argument is not used. The internal service's answer, null included, is kept
    // unchanged for getResult.
    _result= getUserService().getUser(_userName);
  } // eof public void perform
  
  /**
   * Returns the information about the user.
   *
   * @return User information.
   * 
   * @see UserInfo
   */
  public UserInfo getResult() {
    // Null before perform has run, or when perform threw before the assignment. A worker is used
    // for a single lookup, so this value is final once set.
    return _result; 
  } // eof public UserInfo getResult
  
} // eof public class GetUserImpl
