/*
 * Supplies engine settings from JNDI environment entries, backed by one HttpSessionManager and a
 * RepositoryImpl over the core repository provider. The constructor also pushes B-tree mode and
 * sizes into ControlledBTree and grid colors into QueryProcessorImpl. Each of these steps has its
 * own try block, so one bad entry does not stop the others. Every setting is read through
 * getProperty, which caches found values. The typed getters then cast the value and, depending on
 * the setting, throw, fall back to a default, or return null.
 */
package de.dorlevex.ws.engineconfig;

import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.queryprocessor.processors.QueryProcessorImpl;
import de.dorlevex.server.IConfiguration;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.server.repository.RepositoryImpl;
import de.dorlevex.server.repository.RepositoryProvider;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.ThreadContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class EngineConfiguration implements IConfiguration {

	private ISessionManager sessionManager = null;

	/**
	 * Only non-null lookups are stored, so a missing entry is looked up in JNDI again on every
	 * call.
	 */
	private Map<String,Object> _cache = Collections.synchronizedMap(new HashMap<String,Object>());
	
	private RepositoryImpl repository = null;
	
	public boolean isAddFreeLicense() {
		return true;
	}
	
	public EngineConfiguration() {

		sessionManager = new HttpSessionManager();

		RepositoryProvider provider = RepositoryProviderFactory.getCoreRepository();
		repository = new RepositoryImpl(provider);

		try {
			int mode = getIntegerProperty(Constants.ENV_BTREE_MODE);
			// Both modes start equal, and only the value 4 gives them different ones.
			int cmode = mode;
			int omode = mode;
			// mode 4 splits into separate read (1) and write (2) modes
			if (mode == 4) {
				cmode = BTreeFactory.MODE_FILE;
				omode = BTreeFactory.MODE_MAPPED;
			}
			ControlledBTree.setMode(cmode, omode);
		} catch (Throwable t) {
			// A missing or non-Integer mode entry is printed here, the modes are not set, and
			// construction goes on.
			t.printStackTrace();
		}
		
		try {
			// All five entries are read before any setter runs. One missing or mistyped entry
			// among them leaves all three sizes unset.
			int rb = getIntegerProperty(Constants.ENV_BTREE_READ_BUFFER);
			int wb = getIntegerProperty(Constants.ENV_BTREE_WRITE_BUFFER);
			int ns = getIntegerProperty(Constants.ENV_BTREE_NODE_SIZE);
			getIntegerProperty(Constants.ENV_BTREE_COMPRESSION);
			getDoubleProperty(Constants.ENV_BTREE_OVERLOAD);
			ControlledBTree.setReadBufferSize(rb);
			ControlledBTree.setBuildBufferSize(wb);
			ControlledBTree.setNodeSize(ns);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		
		try {
			
			QueryProcessorImpl.setExceptionColors(	
				getStringProperty(Constants.ENV_NEGATIVE_BACKGROUND),
				getStringProperty(Constants.ENV_NEGATIVE_FOREGROUND),
	
				getStringProperty(Constants.ENV_EXCEPTION_BACKGROUND_RED),
				getStringProperty(Constants.ENV_EXCEPTION_FOREGROUND_RED),
	
				getStringProperty(Constants.ENV_EXCEPTION_BACKGROUND_YELLOW),
				getStringProperty(Constants.ENV_EXCEPTION_FOREGROUND_YELLOW),
	
				getStringProperty(Constants.ENV_EXCEPTION_BACKGROUND_GREEN),
				getStringProperty(Constants.ENV_EXCEPTION_FOREGROUND_GREEN)
			);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	public String getClusterName() {
		try {
			// getStringProperty returns null for a missing or empty entry, so this getter, and the
			// other String getters built the same way, throw only when the entry holds a
			// non-String.
			return getStringProperty(Constants.ENV_CLUSTERRNAME );
		} catch (Exception e) {
			throw new RuntimeException(e);  
		}
	}
	
	public String getCurrentUser() {
		return ThreadContext.getUser();
	}

	public String getDataPath() {
		try {
			return getStringProperty(Constants.ENV_DATA_PATH );
		} catch (Exception e) {
			throw new RuntimeException(e);  
		}
	}

	public DataSource getEventDatasource() {
		try {
			
			String datasource = getStringProperty(Constants.ENV_EVENT_DATASOURCE);
			if (datasource == null)
				return null;

			// The datasource is looked up under the name exactly as configured. It is not resolved
			// relative to java:comp/env as getProperty does.
			InitialContext ctx = new InitialContext();
			return (DataSource) ctx.lookup(datasource);
		} catch(Throwable e ) {
			Log.error(e);
			return null;
		}
	}

	public String getEventPath() {
		try {
			return getStringProperty(Constants.ENV_EVENT_PATH );
		} catch (Exception e) {
			throw new RuntimeException(e);  
		}
	}

	public String getLicenseFilename() {
		try {
			return getStringProperty(Constants.ENV_LICENSE_FILE );
		} catch (Exception e) {
			throw new RuntimeException(e); 
		}
	}

	public String getMailRecipients() {
		try {
			return getStringProperty(Constants.ENV_MAIL_SYSTEM_RECIPIENT);
		} catch (Exception e ) {
			throw new RuntimeException(e);
		}
	}

	public String getMailSender() {
		try {
			return getStringProperty(Constants.ENV_MAIL_SYSTEM_FROM);
		} catch (Exception e ) {
			throw new RuntimeException(e);
		}
	}

	public Session getMailSession() {
		try {

			String mailSessionName= getStringProperty(Constants.ENV_MAIL_SESSIONNAME);
			if (mailSessionName == null)
				return null;
			
			// The configured name is itself resolved through getProperty, so it is a second entry
			// name under java:comp/env.
			Object o = getProperty(mailSessionName);
			if (!(o instanceof Session))
				return null;
			
			return (Session) o;
		} catch(Throwable e ) {
			Log.error(e);
			return null;
		}
	}

	public DataSource getUserDatasource() {
		try {
			String dataSourceName =  getStringProperty(Constants.ENV_USER_DATASOURCE);
			if (dataSourceName == null || dataSourceName.trim().length() <= 0)
				return null;

			Context ctx = new InitialContext();
			DataSource dataSource = (DataSource)ctx.lookup (dataSourceName);
			// A null lookup result is turned into an exception. The catch below prints it, so
			// callers receive null for every failure.
			if (dataSource == null)
				throw new Exception ("Datasource "+dataSourceName+" not found");
			
			return dataSource;
			
		} catch (Exception e ) {
			e.printStackTrace();
			return null;
		}		
	}

	/**
	 * Checks the cache first, then resolves the name relative to java:comp/env. Any failure
	 * returns null, so callers cannot tell a missing entry from a lookup error.
	 */
	public Object getProperty(String name) throws ServletException {
		try {
			Object result = _cache.get(name);
			if (result != null)
				return result;
			
			// Strips the 13-character prefix, so "java:comp/env/jdbc/x" becomes "/jdbc/x".
			if (name.startsWith("java:comp/env"))
				name = name.substring(13);
			
			InitialContext initialContext = new InitialContext();
			Context ctx = (Context)initialContext.lookup("java:comp/env");
			result =  ctx.lookup(name);
			if (result != null)
				_cache.put(name, result);
			
			return result;
		
		} catch (Exception e ) {
			e.printStackTrace();
			return null;
		}
	}

	public int getMaxEventAge() {
		try {
			return getIntegerProperty(Constants.ENV_MAXEVENTAGE);  
		} catch (Exception e ) {
			throw new RuntimeException(e);  
		}
	}

	public IRepository getRepository() {
		return repository;
	}

	public String getServerName() {
		try {
			return getStringProperty(Constants.ENV_SERVERNAME );
		} catch (Exception e ) {
			throw new RuntimeException(e);  
		}
	}

	public ISessionManager getSessionManager() {
		return sessionManager;
	}

	public boolean isOffline() {
		try {
			return getBooleanProperty(Constants.ENV_OFFLINE_MODE );
		} catch (Exception e ) {
			throw new RuntimeException(e);  
		}
	}

	public long getTransactionTimeout() {
		try {
			// The product is computed as an int before widening, so the configured value must stay
			// below 2147484 to avoid wrap-around.
			return getIntegerProperty(Constants.ENV_TRANSACTION_TIMEOUT ) * 1000;  
		} catch (Exception e ) {
			throw new RuntimeException(e);  
		}
	}

	public long getTempModelShutdownTime() {
		try {
			// Any failure, including a missing entry, falls back to 3600000.
			return getIntegerProperty(Constants.ENV_TEMP_IDLE_MODEL_SHUTDOWN_TIME) * 1000;  
		} catch (Exception e ) {
			return 60 * 60000;
		}
	}

	/**
	 * The missing-entry defaults are 1000000 here, 3 task workers and a collection limit of 10000.
	 */
	public int getMaxMemoryNodeCount() {
		try {
			return getIntegerProperty(Constants.ENV_MAX_MEMORY_NODES);
		} catch (Exception e ) {
			return 1000000;
		}
	}

	public int getTaskWorkers() {
		try {
			return getIntegerProperty(Constants.ENV_TASKWORKERS);
		} catch (Exception e ) {
			return 3;
		}
	}

	public int getPersistentCollectionLimit() {
		try {
			return getIntegerProperty(Constants.ENV_PERSISTENT_COLLECTION_LIMIT );
		} catch (Exception e ) {
			return 10000;
		}
	}

	/**
	 * getStringProperty returns null rather than throwing for a missing entry. The default applies
	 * when the entry is missing, empty or not a String.
	 */
	public String getUserRole() {
		try {
			String role = getStringProperty(Constants.ENV_ROLENAME_BASIC);
			return role != null ? role : "iolapUser";
		} catch (Exception e ) {
			return "iolapUser";
		}
	}

	public String getAdminRole() {
		try {
			String role = getStringProperty(Constants.ENV_ROLENAME_ADMIN);
			return role != null ? role : "iolapAdmin";
		} catch (Exception e ) {
			return "iolapAdmin";
		}
	}

	public String getManagerRole() {
		try {
			String role = getStringProperty(Constants.ENV_ROLENAME_MANAGER);
			return role != null ? role : "iolapManager";
		} catch (Exception e ) {
			return "iolapManager";
		}
	}

	public String getPowerUserRole() {
		try {
			String role = getStringProperty(Constants.ENV_ROLENAME_POWERUSER);
			return role != null ? role : "iolapPowerUser";
		} catch (Exception e ) {
			return "iolapPowerUser";
		}
	}

  /**
   * The entry must be a Boolean. A missing value or a wrong type surfaces as a SOAPException.
   */
  public boolean getBooleanProperty(String name) throws Exception {
    try {
      Boolean v = (Boolean) getProperty(name);

      if (v != null)
        return v.booleanValue();
      else
        throw new SOAPException(
          "Unable to read boolean-property " + name);
      } catch (Throwable t) {
        throw new SOAPException(t);
      }
    }

    public String getStringProperty(String name) throws Exception {
      try {
        // An empty string is turned into null, so callers need only a null check. A non-String
        // value raises a SOAPException.
        String v = (String) getProperty(name);
        if (v != null && v.length() == 0)
          return null;
        else
          return v;
      } catch (Throwable t) {
        throw new SOAPException(t);
      }
    }

    public int getIntegerProperty(String name) throws Exception {
      try {
        Integer i = (Integer) getProperty(name);
        if (i != null)
          return i.intValue();
        else
          throw new SOAPException(
            "Unable to read integer-property " + name);
        } catch (SOAPException e ) {
          // Rethrown unchanged so the "Unable to read" message is not wrapped a second time. Other
          // failures, such as a failed cast, are wrapped below.
          throw e;
        } catch (Throwable t) {
          throw new SOAPException(t);
        }
      }

      public double getDoubleProperty(String name) throws Exception {
        try {
          Double d = (Double) getProperty(name);
          if (d != null)
            return d.doubleValue();
          else
            throw new SOAPException(
              "Unable to read double-property " + name);
        } catch (SOAPException e ) {
          throw e;
        } catch (Throwable t) {
          throw new SOAPException(t);
        }
      }

	/**
	 * request is typed Object. null gives false, and any non-null value must be an
	 * HttpServletRequest or the cast fails.
	 */
	public boolean checkRole(Object request, String adminRole) {
		if (request == null)
			return false;
		
		HttpServletRequest r = (HttpServletRequest) request;
		
		return r.isUserInRole(adminRole);
	}

}
