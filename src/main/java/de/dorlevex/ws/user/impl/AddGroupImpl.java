package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.GroupInfo;

/**
 * This class adds a group. It is a <code>BasicWorkerImpl</code> and overwrites
 * the method <code>perform</code> which calls <code>addGroup</code>.
 *
 * @see BasicWorkerImpl
 * 
 * @see GroupInfo
 * @see InternalUserServiceImpl#addGroup(GroupInfo)
 */
public class AddGroupImpl
  extends
    BasicWorkerImpl
{
 // ATTRIBUTES
  
  /**
   * <code>GroupInfo</code> object with details about the group.
   */
  private GroupInfo _group;
  
 // CONSTRUCTORS
  
  /**
   * Creates an <code>AddGroupImpl</code> object with
   * the given group details. This constructor is used by the remote 
   * <code>UserServiceImpl</code> implementation.
   *
   * @param group <code>GroupInfo</code> object with details about the group.
   */
  public AddGroupImpl(
    GroupInfo group
  ) {
    // The label goes up to ServiceWorker. BasicWorkerImpl's constructor also fetches the internal
    // service here, so a failure to obtain it is thrown from this constructor, before perform.
    super("Add group");
    _group= group;
  } // eof constructor
    
  // METHODS
  
  /**
   * Calls <code>addGroup</code>.
   *
   * @param process This worker ignores this parameter.
   * 
   * @throws Throwable An <code>Exception</code> that may occur.
   */
  @Override
  public void perform(IOlapProcess process) throws Throwable {
    // The process argument is unused. The stored GroupInfo goes through as given; nothing here
    // checks it for null.
    getUserService().addGroup(_group);
  } // eof public void perform
  
} // eof public class AddGroupImpl
