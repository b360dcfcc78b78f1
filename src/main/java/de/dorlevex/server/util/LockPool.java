/*
 * Acquires locks for one process, all in a single mode (read or write) fixed at construction, and
 * remembers them so that one release call frees them all.
 */
package de.dorlevex.server.util;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.List;

public class LockPool {
	
	private IOlapProcess process;
	private boolean write;
	
	/**
	 * Only locks that were successfully acquired are added; a lock call that throws leaves the
	 * list unchanged.
	 */
	private List<Lockable> locked = new ArrayList<Lockable>();
	
	public LockPool(IOlapProcess process, boolean write) {
		this.process = process;
		this.write = write;
	}
	
	public synchronized void lock(Lockable l) throws IOlapException {
    if (write) {
      l.getWriteLock(process);
    }
    else {
  	  l.getReadLock(process);
	  }
		locked.add(l);
	}
	
	/**
	 * Releases in the same mode used to acquire, then empties the list so the pool can be reused.
	 */
	public synchronized void release() {
	  for (Lockable l : locked) {
	    if (write) {
	  	  l.releaseWriteLock();
      }
	    else {
    	  l.releaseReadLock();
      }
	  }
	  locked.clear();
	}

}
