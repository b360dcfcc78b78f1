/*
 * Read/write locking contract: locks are requested on behalf of a process, released without one,
 * and can be counted per mode.
 */
package de.dorlevex.server.util;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.process.IOlapProcess;

public interface Lockable {
	
	public void getReadLock(IOlapProcess process) throws IOlapException;
	public void getWriteLock(IOlapProcess process) throws IOlapException;
	public void releaseReadLock();
	public void releaseWriteLock();
	public int countReadLocks();
	public int countWriteLocks();

}
