package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.RoleInfo;

/**
 * This class adds a role. It is a <code>BasicWorkerImpl</code> and overwrites
 * the method <code>perform</code> which calls <code>addRole</code>.
 *
 * @see BasicWorkerImpl
 * 
 * @see RoleInfo
 * @see InternalUserServiceImpl#addRole(RoleInfo)
 */
public class AddRoleImpl
  extends
    BasicWorkerImpl
{
 // ATTRIBUTES
  
  /**
   * <code>RoleInfo</code> object with details about the role.
   */
  private RoleInfo _role;
  
 // CONSTRUCTORS
  
  /**
   * Creates an <code>AddRoleImpl</code> object with
   * the given role details. This constructor is used by the remote 
   * <code>UserServiceImpl</code> implementation.
   *
   * @param role <code>RoleInfo</code> object with details about the role.
   */
  public AddRoleImpl(
    RoleInfo role
  ) {
    // Besides passing the label, the superclass constructor looks up the internal service. An
    // error from that lookup is thrown here, before any role is added.
    super("Add role");
    _role= role;
  } // eof constructor
    
  // METHODS
  
  /**
   * Calls <code>addRole</code>.
   *
   * @param process This worker ignores this parameter.
   * 
   * @throws Throwable An <code>Exception</code> that may occur.
   */
  @Override
  public void perform(IOlapProcess process) throws Throwable {
    // The process argument plays no part. The RoleInfo is handed over exactly as received, with no
    // null check on this side.
    getUserService().addRole(_role);
  } // eof public void perform
  
} // eof public class AddRoleImpl
