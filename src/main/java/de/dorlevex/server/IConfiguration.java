package de.dorlevex.server;

import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.repository.IRepository;

import javax.mail.Session;
import javax.sql.DataSource;

/**
 * Environment the engine runs in. It is passed once to Engine.start and returned by
 * Engine.getConfig while the engine is started. getPersistentCollectionLimit becomes the default
 * limit of AutoPersisitentList and AutoPersisitentSet at start. getTempModelShutdownTime is the
 * idle time given to removeIdleModels, and twice that value is the age after which temporary data
 * folders are deleted.
 */
public interface IConfiguration
{
  /**
   * @return Repository where models are saved
   */
  public IRepository getRepository();

  /**
   * @return Session manager to handle sessions
   */
  public ISessionManager getSessionManager();

  /**
   * @return Mail session if e-mail functionality is enabled
   */
  public Session getMailSession();

  /**
   * @return Data source for security module
   */
  public DataSource getUserDatasource();

  /**
   * @return Sender of informational e-mails
   */
  public String getMailSender();

  /**
   * @return Recipients of informational e-mails
   */
  public String getMailRecipients();

  /**
   * @return Data source where event log entries are saved
   */
  public DataSource getEventDatasource();

  /**
   * @return Path to the event log
   */
  public String getEventPath();

  /**
   * @return Maximum age of an entry in the event log
   */
  public int getMaxEventAge();

  /**
   * @return Name of user used by default
   */
  public String getCurrentUser();

  /**
   * @param user User requesting an operation
   * @param role Name of role
   * @return true if given user has requested role
   */
  public boolean checkRole(Object user, String role);

  /**
   * @return Cluster name or empty string
   */
  public String getClusterName();

  /**
   * @return Name of this server
   */
  public String getServerName();

  /**
   * @return Path where models are saved
   */
  public String getDataPath();

  /**
   * @return Timeout of a database transactions into milliseconds
   */
  public long getTransactionTimeout();

  /**
   * @return Time a temporary model is open without active session
   */
  public long getTempModelShutdownTime();

  /**
   * @return Maximum number of nodes per dimension hold in memory
   */
  public int getMaxMemoryNodeCount();

  /**
   * @return Maximum number of entries to keep in memory per persistent collection
   */
  public int getPersistentCollectionLimit();

  /**
   * @return Name of file containing the license
   */
  public String getLicenseFilename();

  /**
   * @return Name of administrator role
   */
  public String getAdminRole();

  /**
   * @return Name of manager role
   */
  public String getManagerRole();

  /**
   * @return Name of power user role
   */
  public String getPowerUserRole();

  /**
   * @return Name of user role
   */
  public String getUserRole();

  /**
   * @return Flag whether server should add free license or not
   */
  public boolean isAddFreeLicense();

  /**
   * If true, no other servers are connecting
   * @return server is running offline
   */
  public boolean isOffline();

  /**
   * Number of workers handed to TaskManager.start. Engine reads it only in start, so a later
   * change takes effect only after a restart.
   */
  public int getTaskWorkers();
}
