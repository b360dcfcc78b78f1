/*
 * Offers a logging API on which every call is discarded; getLogger ignores its class argument, and
 * isDebugEnabled always answers false.
 */
package de.dorlevex.xmla;

public class Logger {

	/**
	 * Returns a new logger instance whose methods do nothing.
	 */
	public static Logger getLogger(Class<?> c) {
	    return new Logger();
	}

	public void debug(String x) {
	    
	}
	
	public boolean isDebugEnabled() {
		return false;
	}
	
	public void error(String pMsg, Throwable pEx) {		
	}

	public void error(String pMsg) {		
	}

	public void info(String pMsg) {		
	}

	public void warn(String pMsg) {		
	}

	public void warn(String pMsg, Throwable pEx) {		
	}
}
