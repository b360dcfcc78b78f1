package de.dorlevex.sql.database;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * This class automatically shuts down the pool, if it is not referenced anymore (GC). Without this measure, we would keep one
 * thread per BasicDataSource-Object
 */
public class ClosingDataSource extends BasicDataSource {
	/**
	 * Set once, when the pool object is created.
	 */
	private long _creationTimestamp = System.currentTimeMillis();
	
	public long getCreationTimestamp() {
		return _creationTimestamp;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		// The pool is closed when the garbage collector finalizes this object. super.finalize runs
		// after that.
		close();
		super.finalize();
	}
}
