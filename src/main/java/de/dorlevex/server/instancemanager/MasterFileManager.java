package de.dorlevex.server.instancemanager;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Manages versioned files named fileName + "." + version + extension inside folder, e.g.
 * "index.3.idx". Readers use the newest version. A writer builds into a temp file and publishes it
 * as version + 1 while holding a cluster-wide lock on model name + "/" + fileName + extension.
 */
public class MasterFileManager {

	/**
	 * Dot in files separates the version number
	 */
	public static final String INSTANCE_DELIMITER = ".";

	private static final String EXTENSION_BUILD = ".build";

	private final File folder;

	private final String fileName;

	private final String extension;

	private File instanceFile;

	private File newInstanceFile;

	private File buildFile;

	private String lockName;

	private long version;

	public MasterFileManager(Model model, File folder, String fileName,
			String extension) throws IOlapException {
		// check args
		if (folder == null) {
			throw new IOlapException("Invalid data folder NULL used for model "
					+ model);
		}
		this.folder = folder;
		this.fileName = fileName;
		this.extension = extension;
		// search for newest file, assign version
		String path = findNewestInstace();

		if (path == null) {
			// really initial
			path = fileName + INSTANCE_DELIMITER + version + extension;
		} else {
			version = getVersion(path);
		}

		instanceFile = new File(folder, path);

		lockName = model.getName() + "/" + fileName + extension;
	}

	/**
	 * @return temporary file for building the new instance
	 */
	public File getBuildFile() throws IOException {
		if (buildFile == null) {
			// The build file lives in the default temp directory, not in folder. The publish step
			// therefore allows for a copy instead of a move.
			buildFile = File.createTempFile("build_" + fileName, EXTENSION_BUILD);
			buildFile.deleteOnExit();
		}
		return buildFile;
	}

	/**
	 * @return File of the current valid instance to read
	 */
	public File getInstanceFile() {
		return instanceFile;
	}

	/** 
	 * Try to lock the instance for changes, return true if the lock was acquired 
	 */
	private boolean lock() {
		boolean wasPreviousLocked = InstanceManager.getSingleton().isLocked(lockName);
		if(wasPreviousLocked) {
			return false;
		}
		// no, it's not locked -> lock it
		InstanceManager.getSingleton().addLock(lockName);
		return true;
	}

	/**
	 * Waits until it can lock the instance
	 * 
	 * @return previous locking state 
	 */
	public boolean waitForLock(IOlapProcess process) throws IOlapException {
		boolean wasLocked = false;
		// Polls once a second until the lock is free. checkInterrupt lets the process abort the
		// wait. Returns true if it had to wait at least once.
		while(!lock()) {
			wasLocked = true;
			process.checkInterrupt();
			// wait a second
			synchronized (this) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		return wasLocked;
	}

	/** 
	 * release a lock 
	 */
	public void release() {
		InstanceManager.getSingleton().releaseLock(lockName);
	}

	/** is the master file locked by some other instance */
	public boolean isLocked() {
		return InstanceManager.getSingleton().isLocked(lockName);
	}
	
	/**
	 * check whether there is a newer instance of the validating index 
	 * 
	 * @return true if index should be updated
	 */
	public boolean checkForNewerInstance() throws IOlapException {
		// While another instance holds the lock, no newer version is reported.
		if(isLocked()) {
			return false;
		}
		String instance = findNewestInstace();
		if(instance == null) { 
			return false;
		}
		long newVersion = getVersion(instance);
		if(newVersion > version) {
			return true;
		}
		return false;
	}

	private long getVersion(String instance) {
		// Reads the number between the prefix and the next dot: "index.12.idx" gives 12. It
		// returns -1 when the name does not match or no dot follows. Non-digits such as
		// "index.x.idx" make Long.parseLong throw NumberFormatException.
		String prefix = fileName + INSTANCE_DELIMITER;
		if (instance.startsWith(prefix) && instance.endsWith(extension)) {
			String rest = instance.substring(prefix.length());
			int index = rest.indexOf('.');
			if (index <= 0) {
				return -1;
			}
			rest = rest.substring(0, index);
			return Long.parseLong(rest);
		}
		return -1;
	}

	/**
	 * determine the newest instance file of the given fileName
	 * 
	 * @return name of master file with highest suffix-number
	 */
	private String findNewestInstace() throws IOlapException {
		long highestVersion = 0;
		String newestInstance = null;

		String[] files = folder.list();
		if (files == null) {
			throw new IOlapException("Unable to read files for folder " + folder);
		}
		String prefix = fileName + INSTANCE_DELIMITER;
		for (String fileName : files) {
			if (fileName.startsWith(prefix) && fileName.endsWith(extension)) {
				long v = getVersion(fileName);
				// Only versions above 0 count, so a lone version-0 file is never reported and the
				// method returns null.
				if (v > highestVersion) {
					highestVersion = v;
					newestInstance = fileName;
				}
			}
		}
		return newestInstance;
	}

	/**
	 * Remove older instance files, be careful with server started 
	 * with older file already in memory! 
	 */
	public void removeOlderInstances() {
		// Keeps only the highest version. Matching files whose version reads as -1 count as older
		// and are deleted too.
		long highestVersion = 0;
		String[] files = folder.list();
		if (files == null) {
			return;
		}
		for (String fileName : files) {
			String prefix = this.fileName + INSTANCE_DELIMITER;
			if (fileName.startsWith(prefix) && fileName.endsWith(extension)) {
				highestVersion = Math.max(highestVersion, getVersion(fileName));
			}
		}
		// now remove files older than the highest found
		for (String fileName : files) {
			String prefix = this.fileName + INSTANCE_DELIMITER;
			if (fileName.startsWith(prefix) 
					&& fileName.endsWith(extension) 
					&& getVersion(fileName) < highestVersion) {
				File oldFile = new File(folder, fileName);
				deleteFile(oldFile);
			}
		}
	}

	// tries to delete the instance file, returns whether it still exists afterwards
	public boolean instanceFileExistsAfterDelete() {
		if(!instanceFile.exists()) {
			return false;
		}
		try {
			FileUtils.forceDelete(instanceFile);
			if(!instanceFile.exists()) {
				Log.debug("Removed outaged instance-file " + instanceFile);
			}
		} catch (IOException e) {
		}
		return instanceFile.exists();
	}

	public boolean update() throws IOlapException {
		if(!checkForNewerInstance()) {
			return false;
		}
		String path = findNewestInstace();
		if(path == null) {
			return false;
		}
		instanceFile  = new File(folder, path);
		version = getVersion(path);
		return true;
	}

	/**
	 * Move last build file to new version
	 */
	public void preparePublish(IOlapProcess process) throws IOlapException {
		// nothing to build?
		if(buildFile == null || !buildFile.exists()) {
			return;
		}
		// determine new instance-version
		String path = fileName 
			+ INSTANCE_DELIMITER + (version + 1) 
			+ extension;
		newInstanceFile = new File(folder, path);
		// build is done, now publish the new build file to instance, assume locking in client
		boolean wasMoved = false;
		try {
			long start = System.currentTimeMillis();
			wasMoved = de.dorlevex.util.file.FileUtils.moveOrCopyFile(buildFile, newInstanceFile);
			if(!wasMoved) {
				// When the file was copied instead of moved, the copy is accepted only if its
				// length matches the build file.
				if(buildFile.length() != newInstanceFile.length()) {
					throw new IOlapException("Unable to publish " + buildFile + " (" 
							+ buildFile.length() + " bytes): " 
							+ " copy has different length (" 
							+ newInstanceFile.length() + " bytes)");
				}
				long end = System.currentTimeMillis();
				Log.debug("Unable to move file " 
						+ buildFile +  " to " + newInstanceFile 
						+ ", copy created (" + ((end - start) / 1000.0) + "s)");
			}
		} catch (IOException e) {
			String message = "Unable to copy build-file " + buildFile + " to " + newInstanceFile;
			// Cleared so that publish and cancelPublish do nothing after a failed copy.
			newInstanceFile = null;
			throw new IOlapException(message);
		}
		// After a copy the build file still exists and is removed here. After a move it is already
		// gone.
		if(!wasMoved) {
			// remove old build file if it exists
			deleteBuildFile();
		}
	}

	/**
	 * Finish persisting the new instance
	 */
	public void publish(IOlapProcess process) throws IOException, IOlapException {
		// build may not have succeeded?
		if(newInstanceFile == null) {
			return;
		}
		if(instanceFile != null && newInstanceFile.getAbsolutePath().equals(instanceFile.getAbsolutePath())) {
			Log.warn("New instance file " + newInstanceFile + " is equal to the previous version");
		}
		try {
			// The old file is deleted before the switch. Failures are only logged, and the switch
			// and version increment still happen.
			deleteInstanceFile();
		} catch(Exception e) {
			Log.error(e);
		}
		// switch to new version
		instanceFile = newInstanceFile;
		newInstanceFile = null;
		version++;
	}

	public void cancelPublish(IOlapProcess process) throws IOException, IOlapException {
		// build may not have succeeded?
		if(newInstanceFile == null) {
			return;
		}
		deleteFile(newInstanceFile);
		if(newInstanceFile.exists()) {
			// Only logged: both rollback callers must still run their own clean-up.
			Log.error(new IOException("Unable to delete file " + newInstanceFile));
		}
		newInstanceFile = null;
	}
	
	public void deleteInstanceFile() throws IOException, IOlapException {
		deleteFile(instanceFile);
		if(instanceFile.exists()) {
			throw new IOException("Unable to delete file " + instanceFile);
		}
	}
	
	public void deleteBuildFile() {
		if(buildFile == null) {
			return;
		}
		deleteFile(buildFile);
		buildFile = null;
	}

	/**
	 * Delete failures are swallowed, so callers cannot tell whether the file is gone.
	 */
	private void deleteFile(File file) {
		if(!file.exists()) {
			return;
		}
		try {
			FileUtils.forceDelete(file);
			if(file.exists()) {
				throw new IOException("Unable to delete file " + file);
			}
		} catch (IOException e) {
			// what do we do now?
		}
	}
	
	public long getInstanceTimestamp() {
		// Returns 0 when the instance file does not exist.
		if(instanceFile.exists()) {
			return instanceFile.lastModified();
		} else {
			return 0;
		}
	}

}
