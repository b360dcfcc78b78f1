package de.dorlevex.ws.user;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.BaseServiceImpl;
import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;
import de.dorlevex.ws.interfaces.UserService;
import de.dorlevex.ws.user.impl.AddGroupImpl;
import de.dorlevex.ws.user.impl.AddRoleImpl;
import de.dorlevex.ws.user.impl.AddUserImpl;
import de.dorlevex.ws.user.impl.ChangePasswordImpl;
import de.dorlevex.ws.user.impl.GetGroupImpl;
import de.dorlevex.ws.user.impl.GetRoleImpl;
import de.dorlevex.ws.user.impl.GetUserImpl;
import de.dorlevex.ws.user.impl.InternalUserServiceImpl;
import de.dorlevex.ws.user.impl.IsAvailableImpl;
import de.dorlevex.ws.user.impl.ListGroupsImpl;
import de.dorlevex.ws.user.impl.ListRolesImpl;
import de.dorlevex.ws.user.impl.ListUsersImpl;
import de.dorlevex.ws.user.impl.RemoveGroupImpl;
import de.dorlevex.ws.user.impl.RemoveRoleImpl;
import de.dorlevex.ws.user.impl.RemoveUserImpl;
import de.dorlevex.ws.user.impl.UpdateGroupImpl;
import de.dorlevex.ws.user.impl.UpdateRoleImpl;
import de.dorlevex.ws.user.impl.UpdateUserImpl;

/**
 * This class is used to give the user access to the user service via the public
 * interface. It is an implementation of the <code>UserService</code> interface.
 * The implementation is based on <code>ServiceWorker</code> objects. Each method
 * of this implementation delegates to the corresponding worker.
 * 
 * @see UserService
 * @see ServiceWorker
 */
public class UserServiceImpl
  extends
    BaseServiceImpl
  implements
    UserService
{
  
  /**
   * Factory typed as the UserService interface, so callers depend only on the interface. Each call
   * builds a separate instance.
   */
  public static UserService create() {
    return new UserServiceImpl();
  }
  
 // CONSTRUCTORS
  
  /**
   * The constructor ensures that the user service is running. To do so it calls
   * the <code>getInstance()</code> method of the 
   * <code>InternalUserServiceImpl</code> class. Any error is ignored.
   */
  public UserServiceImpl() {
    // Starts the internal service up front. A failure is swallowed here, but BasicWorkerImpl calls
    // getInstance() again whenever a worker is built. The error then comes out of the service
    // method that created the worker rather than out of this constructor.
    try {
      InternalUserServiceImpl.getInstance();
    }
    catch(Throwable t) {}
  } // eof constructor 
  
  // METHODS
  
  /**
   * Dummy method: does nothing.
   */
  public void ping() throws SOAPException {
  }
  
  /**
   * Checks the availablity of the user service.
   *
   * @return <code>true</code> if the user services exists,
   *  <code>false</code> otherwise.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public boolean isAvailable()
    throws
      SOAPException
  {
    // Every method below follows the same steps: build a fresh worker for this call, hand it to
    // perform, and read its result only after perform has returned. A new worker per call keeps
    // one request's result from being seen by another.
    IsAvailableImpl worker= new IsAvailableImpl();
    perform(worker);
    // This line is reached only when perform did not throw, so getResult() sees whatever value
    // perform stored.
    return worker.getResult();
  }
  
  /**
   * Returns information about the given user.
   *
   * @param userName User name.
   * @return <code>UserInfo</code> object with details about the given user.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public UserInfo getUser(
    String userName
  )
    throws
      SOAPException
  {
    // The name is passed on unchanged. Nothing on this side checks for null or empty names; such
    // values reach the internal service as given.
    GetUserImpl worker= new GetUserImpl(userName);
    perform(worker);
    // The result field is set only inside perform, so this returns whatever the internal service
    // returned, including null.
    return worker.getResult();
  }
  
  /**
   * Returns information about the given role.
   *
   * @param roleName Role name.
   * @return <code>RoleInfo</code> object with details about the given role.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public RoleInfo getRole(
    String roleName
  )
    throws
      SOAPException
  {
    // Same steps as getUser. GetRoleImpl hands the role name straight to the internal getRole.
    GetRoleImpl worker= new GetRoleImpl(roleName);
    perform(worker);
    return worker.getResult();
  }
  
  /**
   * Returns information about the given group.
   *
   * @param groupName Group name.
   * @return <code>GroupInfo</code> object with details about the given group.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public GroupInfo getGroup(
    String groupName
  )
    throws
      SOAPException
  {
    // Same steps as getUser. GetGroupImpl hands the group name straight to the internal getGroup.
    GetGroupImpl worker= new GetGroupImpl(groupName);
    perform(worker);
    return worker.getResult();
  }
  
  /**
   * List the registered user of the given group. 
   *
   * @param groupName Group name
   * @return <code>UserInfo</code> object with details about all users of
   *  the given group.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public UserInfo[] listUsers(
    String groupName
  )
    throws
      SOAPException
  {
    // The array is returned exactly as the worker holds it after perform. No copy or null check is
    // made here.
    ListUsersImpl worker= new ListUsersImpl(groupName);
    perform(worker);
    return worker.getResult();
  }
  
  /**
   * Adds a user.
   *
   * @param user <code>UserInfo</code> object with details about the user.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void addUser(
    UserInfo user    
  )
    throws
      SOAPException
  {
    // Void operations only call perform. There is no result to read, so perform returning normally
    // is the only sign the operation went through.
    AddUserImpl worker= new AddUserImpl(user);
    perform(worker);
  }
  
  /**
   * Updates a user.
   *
   * @param oldName Previous name of the user.
   * @param user <code>UserInfo</code> object with details about the user.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void updateUser(
    String oldName
  , UserInfo user    
  )
    throws
      SOAPException
  {
    // The previous name and the new details travel together in one worker, so both reach the
    // internal service in a single perform call.
    UpdateUserImpl worker= new UpdateUserImpl(oldName, user);
    perform(worker);
  }
  
  /**
   * Removes a user.
   *
   * @param name Name of the user to be removed.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void removeUser(
    String name    
  )
    throws
      SOAPException
  {
    RemoveUserImpl worker= new RemoveUserImpl(name);
    perform(worker);
  }
  
  /**
   * Lists registered groups. 
   *
   * @param parentGroupName Group name of the parent group. All subgroups of
   *  this group will be returned.
   * @return <code>GroupInfo</code> objects with details about all groups.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public GroupInfo[] listGroups(
    String parentGroupName
  )
    throws
      SOAPException
  {
    // As in listUsers, the worker's array is returned as it is held after perform.
    ListGroupsImpl worker= new ListGroupsImpl(parentGroupName);
    perform(worker);
    return worker.getResult();
  }
  
  /**
   * Adds a group.
   *
   * @param group <code>GroupInfo</code> object with details about the group.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void addGroup(
    GroupInfo group
  )
    throws
      SOAPException
  {
    AddGroupImpl worker= new AddGroupImpl(group);
    perform(worker);
  }
  
  /**
   * Updates a group.
   *
   * @param oldName Previous name of the group.
   * @param group <code>GroupInfo</code> object with details about the group.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void updateGroup(
    String oldName
  , GroupInfo group
  )
    throws
      SOAPException
  {
    UpdateGroupImpl worker= new UpdateGroupImpl(oldName, group);
    perform(worker);
  }
  
  /**
   * Removes a group.
   *
   * @param name Name of the group to be removed.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void removeGroup(
    String name    
  )
    throws
      SOAPException
  {
    RemoveGroupImpl worker= new RemoveGroupImpl(name);
    perform(worker);
  }
  
  /**
   * Returns all registered roles.
   *
   * @return <code>RoleInfo</code> objects with details about all 
   *  roles.
   * 
   * @throws SOAPException Exception thrown by the called worker.
   */
  public RoleInfo[] listRoles()
    throws
      SOAPException
  {
    // Takes no argument, unlike the user and group lists, which are scoped by a group name.
    ListRolesImpl worker= new ListRolesImpl();
    perform(worker);
    return worker.getResult();
  }
  
  /**
   * Adds a role.
   *
   * @param role <code>RoleInfo</code> object with details about the role.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void addRole(
    RoleInfo role    
  )
    throws
      SOAPException
  {
    AddRoleImpl worker= new AddRoleImpl(role);
    perform(worker);
  }
  
  /**
   * Updates a role.
   *
   * @param oldName Previous name of the role.
   * @param role <code>RoleInfo</code> object with details about the role.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void updateRole(
    String oldName
  , RoleInfo role    
  )
    throws
      SOAPException
  {
    UpdateRoleImpl worker= new UpdateRoleImpl(oldName, role);
    perform(worker);
  }
  
  /**
   * Removes a role.
   *
   * @param name Name of the role to be removed.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void removeRole(
    String name    
  )
    throws
      SOAPException
  {
    RemoveRoleImpl worker= new RemoveRoleImpl(name);
    perform(worker);
  }
  
  
  
  /**
   * This method is used to change the password of the current user.
   *
   * @param newPassword New password.
   * @throws SOAPException Exception thrown by the called worker.
   */
  public void changePassword(
    String newPassword
  )
    throws
      SOAPException
  {
    // No user name is passed along with the password, so which account changes is decided further
    // down, not by this method.
    ChangePasswordImpl worker= new ChangePasswordImpl(newPassword);
    perform(worker);
  }
  
} // eof public class UserServiceImpl
