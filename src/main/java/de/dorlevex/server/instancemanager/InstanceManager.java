package de.dorlevex.server.instancemanager;

import de.dorlevex.server.Engine;
import de.dorlevex.server.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Gives each server process a number within a cluster, using the shared cache "interprocess" as
 * common state, and keeps named locks there. Without a cluster name the cache stays null, the
 * number is always "1" and the lock methods do nothing.
 */
public class InstanceManager {
	private static final long INTERVAL = 10 * 1000;

	private static String mutex = "MUTEX";

	private static InstanceManager instance = null;

	private String instanceNumber = null;

	private KeepAliveThread keepAliveThread;

	// cluster variables
	private Cache cache;

	private Set<String> locks = new CopyOnWriteArraySet<String>();

	private CacheManager cacheManager;

	private String instanceKey;

	private final Double magicNumber = new Double(Math.random());

	private String clusterName;

	private class KeepAliveThread extends Thread {
		public KeepAliveThread() {
			super(null, null, "dorleVex instance Keep-Alive-Thread");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					// Writes this instance's key and every held lock again on each pass. Other
					// instances read these entries when they probe for a free number and in
					// isLocked.
					cache.put(new Element(instanceKey, magicNumber));
					for (String lockName : locks) {
						cache.put(new Element(buildClusterIndex(lockName),
								instanceKey));
					}
				} catch (IllegalStateException e) {
				} catch (Throwable e) {
					// really strange...
				}
				synchronized (this) {
					try {
						wait(INTERVAL);
					} catch (InterruptedException e) {
						interrupt();
					}
				}
			}
		}
	}

	/**
	 * get a reference to the InstanceManager singleton
	 * 
	 * @return InstanceManager instance
	 */
	public static InstanceManager getSingleton() {
		synchronized (mutex) {
			if (instance == null) {
				String clusterName = Engine.getConfig().getClusterName();
				// A blank cluster name counts as no cluster.
				if(clusterName != null && clusterName.trim().length()==0) {
					clusterName = null;
				}
				instance = new InstanceManager(clusterName);
			}
		}
		return instance;
	}

	public void shutdown() {
		try {
			// cleanup
			if (keepAliveThread != null) {
				keepAliveThread.interrupt();
				keepAliveThread = null;
			}
		} catch (Throwable e) {
		}
		try {
			if (cacheManager != null) {
				cacheManager.shutdown();
				cacheManager = null;
			}
		} catch (Throwable e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
	}

	/**
	 * Retrieve the instance number of the current running process (i.e.
	 * installation)
	 * 
	 * @return the instance number, first and foremost is 1, if this
	 *         installation had been started first. If it cannot be retrieved it
	 *         will be null
	 */
	public String getInstanceNumber() {
		synchronized (mutex) {
			try {
				// just retrieve if NULL
				if (instanceNumber == null) {
					instanceNumber = findInstanceNumber();
				}
				return instanceNumber;
			} catch (Exception e) {
				Log.error(e);
				return null;
			}
		}
	}

	/**
	 * private constructor and initialization
	 */
	private InstanceManager(String clusterName) {

		this.clusterName = clusterName;
		// create the cache
		if (clusterName != null) {
			URL url = getClass().getResource("/cache-config.xml");
			cacheManager = new CacheManager(url);
			cache = cacheManager.getCache("interprocess");
		}
		// ensure the creation
		try {
			// Works out the number right away. In a cluster this blocks for at least 21 seconds:
			// the 20-second wait plus one second for each probed slot.
			getInstanceNumber();
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	/**
	 * find and create the instance number for the current installation
	 * 
	 * @return instance number
	 */
	private String findInstanceNumber() throws IOException {
		if (!isClustered()) {
			return "1";
		}
		Log.info("Looking for other cluster-instances...");
		// give the keep-alive threads of other instances time to register
		synchronized (this) {
			try {
				// Waits two keep-alive intervals (20 s). Every running instance has then written
				// its key at least once, so a taken number shows as taken.
				wait(INTERVAL * 2);
			} catch (InterruptedException e) {
			}
		}
		new File(Engine.getConfig().getDataPath());
		// Claims the first free slot. It writes its own random magicNumber, waits 1 s and reads
		// the value back. If another process wrote the same key in between, the values differ and
		// the search goes on with n+1.
		for (int n=1; n < Integer.MAX_VALUE; n++) {
			instanceKey = clusterName + ":INSTANCE" + n;
			Element element = cache.get(instanceKey);
			if (element == null) {
				// let's test the number... first set the value
				cache.put(new Element(instanceKey, magicNumber));
				synchronized (this) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
				}
				Double newMagicNumber = (Double) cache.get(instanceKey).getValue();
				if (magicNumber.equals(newMagicNumber)) {
					// OK, it's the new number i.e. iam the instance
					keepAliveThread = new KeepAliveThread();
					keepAliveThread.start();
					Log.info("Server is running as instance " + n + " in cluster " + clusterName);
					return Integer.toString(n);
				}
			}
		}
		throw new IOException("Unable to create instance number");
	}

	/**
	 * add a lock to the cluster: other cluster instances are not allowed to
	 * alter the same file in the shared location
	 * 
	 * @param name
	 *            unique path to some resource on the shared location
	 */
	protected void addLock(String name) {
		if (!isClustered()) { 
			return; 
		}
		// Adding a lock that is already held does nothing. Holding it twice would not need two
		// releases.
		if (!locks.contains(name)) {
			locks.add(name);
			cache.put(new Element(buildClusterIndex(name), instanceKey));
		}
	}

	/**
	 * release a lock, the resource is free for other processes
	 * 
	 * @param name
	 *            unique path to some resource on the shared location
	 */
	protected void releaseLock(String name) {
		if (!isClustered()) { 
			return; 
		}
		if (locks.contains(name)) {
			locks.remove(name);
			cache.remove(buildClusterIndex(name));
		}
	}

	/**
	 * check whether there is a lock on the given name
	 * 
	 * @param name
	 *            unique path to some resource on the shared location
	 */
	protected boolean isLocked(String name) {
		if (!isClustered()) {
			return false;
		}
		Element e = cache.get(buildClusterIndex(name));
		if (e == null) {
			return false;
		}
		String otherInstanceKey = (String) e.getValue();
		// A lock held by this instance does not count as locked.
		return !(instanceKey.equals(otherInstanceKey));
	}

	private String buildClusterIndex(String name) {
		// Every key carries the cluster name as a prefix, e.g. "c1:model/index.idx", so clusters
		// that share the cache stay apart.
		return clusterName + ":" + name;
	}

	public boolean isClustered() {
		if (cache != null) {
			return true;
		}
		return false;
	}
}
