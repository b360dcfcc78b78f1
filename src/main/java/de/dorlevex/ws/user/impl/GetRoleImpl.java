package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.RoleInfo;

/**
 * This class returns information about a role. It is a 
 * <code>BasicWorkerImpl</code> and overwrites the method <code>perform</code> 
 * which calls <code>getRole</code>.
 *
 * @see BasicWorkerImpl
 * 
 * @see RoleInfo
 * @see InternalUserServiceImpl#getRole(String)
 */
public class GetRoleImpl
  extends
    BasicWorkerImpl
{
 // ATTRIBUTES
  
  /**
   * Role name.
   */
  private String _roleName;
  
  /**
   * Information about the role.
   */
  private RoleInfo _result;
  
 // CONSTRUCTORS
  
  /**
   * Creates an <code>GetRoleImpl</code> object with
   * the role name. This constructor is used by the remote 
   * <code>UserServiceImpl</code> implementation.
   *
   * @param roleName Role name.
   */
  public GetRoleImpl(
    String roleName
  ) {
    // Nothing is looked up yet; the role name is only kept for the call made in perform.
    super("Get role");
    _roleName= roleName;
  } // eof constructor
    
  // METHODS
  
  /**
   * Calls <code>getRole</code>. The result can be fetched by calling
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
    // The process argument is ignored. Whatever getRole returns, null included, is stored
    // unchanged for getResult.
    _result= getUserService().getRole(_roleName);
  } // eof public void perform
  
  /**
   * Returns the information about the role.
   *
   * @return Role information.
   * 
   * @see RoleInfo
   */
  public RoleInfo getResult() {
    // Stays null until perform has assigned a value, and also when perform threw first. One worker
    // handles one lookup only.
    return _result; 
  } // eof public RoleInfo getResult
  
} // eof public class GetRoleImpl
