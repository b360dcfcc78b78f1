package de.dorlevex.ws.user.impl;

import de.dorlevex.ws.ServiceWorker;
import de.dorlevex.ws.interfaces.UserService;

/**
 * Base class of the user service workers. It gives the workers access to
 * the internal user service.
 * 
 * @see InternalUserServiceImpl
 */
public abstract class BasicWorkerImpl
  extends
    ServiceWorker
{
 // ATTRIBUTES
  
  /**
   * Reference to the singleton user service object.
   */
  private InternalUserServiceImpl _userService;
  
 // CONSTRUCTORS
  
  /**
   * Constructor.
   *
   * @param logInfo As documented in <code>ServiceWorker</code>.
   * 
   * @see ServiceWorker
   */
  public BasicWorkerImpl(
    String logInfo
  ) {
    super(logInfo);
    // Looked up once per worker and kept for its lifetime. An error from getInstance() propagates
    // out of every subclass constructor.
    _userService= InternalUserServiceImpl.getInstance();
  } // eof constructor
  
  // METHODS
  
  /**
   * Get the user service implementation object.
   *
   * @return User service implementation object.
   * 
   * @see UserService
   */
  protected UserService getUserService() {
    // Returned as the UserService interface type, so subclasses call only the interface methods of
    // the internal service.
    return _userService;
  } // eof protected UserService getUserService
  
} // eof abstract public class BasicWorkerImpl
