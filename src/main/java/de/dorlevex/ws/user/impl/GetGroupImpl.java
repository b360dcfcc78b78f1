package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.GroupInfo;

/**
 * This class returns information about a group. It is a 
 * <code>BasicWorkerImpl</code> and overwrites the method <code>perform</code> 
 * which calls <code>getGroup</code>.
 *
 * @see BasicWorkerImpl
 * 
 * @see GroupInfo
 * @see InternalUserServiceImpl#getGroup(String)
 */
public class GetGroupImpl
  extends
    BasicWorkerImpl
{
 // ATTRIBUTES
  
  /**
   * Group name.
   */
  private String _groupName;
  
  /**
   * Information about the group.
   */
  private GroupInfo _result;
  
 // CONSTRUCTORS
  
  /**
   * Creates an <code>GetGroupImpl</code> object with
   * the group name. This constructor is used by the remote 
   * <code>UserServiceImpl</code> implementation.
   *
   * @param groupName Group name.
   */
  public GetGroupImpl(
    String groupName
  ) {
    // Only the name is stored. The internal service is not queried until perform runs.
    super("Get group");
    _groupName= groupName;
  } // eof constructor
    
  // METHODS
  
  /**
   * Calls <code>getGroup</code>. The result can be fetched by calling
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
    // The process argument is unused. The returned value is stored as is, including null, and
    // getResult later hands out exactly this.
    _result= getUserService().getGroup(_groupName);
  } // eof public void perform
  
  /**
   * Returns the information about the group.
   *
   * @return Group information.
   * 
   * @see GroupInfo
   */
  public GroupInfo getResult() {
    // Returns null if called before perform, or if perform threw before assigning. Each worker
    // serves a single lookup, so the value never changes afterwards.
    return _result; 
  } // eof public GroupInfo getResult
  
} // eof public class GetGroupImpl
