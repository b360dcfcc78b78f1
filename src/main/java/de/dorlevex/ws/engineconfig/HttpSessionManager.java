/*
 * Tracks HttpSessions by session id and wraps each one in a SessionImpl only when it is needed. A
 * failure to construct that wrapper is the test for an invalid session. addSession ties
 * registration to a license from the engine's license pool. Most methods purge invalid entries
 * first and then walk the map. All methods except createDummySession and the no-argument
 * getSessionCount are synchronized on the manager, and that count delegates to the synchronized
 * getSessions.
 */
package de.dorlevex.ws.engineconfig;

import de.dorlevex.server.Engine;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.ReferenceMap;

public class HttpSessionManager implements ISessionManager {
	
	/**
	 * The default ReferenceMap holds values through soft references, so the collector may drop an
	 * entry under memory pressure.
	 */
	private Map<String,HttpSession> _sessions = new ReferenceMap();
		
	public Session createDummySession() {
		return new SessionImpl ( this );
	}

	/**
	 * Registers the session without allocating a license, unlike addSession.
	 */
	public synchronized void rememberSession(Session s)  throws LicenseException {
		_sessions.put(s.getId(), (HttpSession)s.getHttpSession());
	}

	public synchronized void addSession(Session session, boolean killExisting) throws LicenseException {
		try {
			String user = session.getUser();
			byte type = session.getType();
			
		      LicenseKey licenseKey = Engine.getLicensePool().allocateLicense(user, type);

              // The session is killed before the exception is thrown, so a refused user is not
              // left with a live session.
              if (licenseKey == null) { 
            	  session.kill();
                  throw new LicenseException("Userlimit reached");
              }
			
              session.setLicenseKey(licenseKey);
              
		      HttpSession httpSession = (HttpSession) session.getHttpSession();
		      _sessions.put(session.getId() , httpSession);
			
		} catch (LicenseException e) {
			throw e;
			
		} catch (Exception e) {
			// Any other failure, such as a non-HttpSession value, becomes a plain
			// LicenseException, so callers only ever see that type.
			throw new LicenseException();			
		} 
	}
	
	public int getSessionCount() {
		return getSessions().size();
	}
	public synchronized void removeSession(Session s)  throws LicenseException {
		_sessions.remove(s.getId());
		s.kill();
	}

	/**
	 * Kill failures, including an unknown id, are logged. The id is removed from the map either
	 * way.
	 */
	public synchronized void removeSession(String id) {
		try {
			Session s = new SessionImpl(this, getHttpSession(id));
			s.kill();
		} catch(Throwable t ) {
			Log.error(t);
		}
		_sessions.remove(id);
	}
	
	/**
	 * All of the user's sessions are killed when keepSession is null. Sessions are collected first
	 * and killed in a second loop, so the kills are kept apart from iteration over _sessions.
	 */
	public synchronized void removeSession(String user, Session keepSession) {
		
		List<Session> killSessions = new ArrayList<Session>();
		
		for (HttpSession h : _sessions.values()) {
			try {
				Session s = new SessionImpl(this, h);
				
				if (s.getUser().equals(user)) 
					if (keepSession == null || !s.getId().equals(keepSession.getId()))
						killSessions.add(s);
			} catch (Exception e) {
				Log.error(e);
			}			
		}
		
		for (Session k : killSessions) {
			try {
				k.getId();
				k.kill();
			} catch (Throwable e) {
				Log.error(e);
			}			
		}
					
	}
	
	/**
	 * Re-keys each surviving entry by its SessionImpl id and swaps in a fresh map. Entries whose
	 * wrapping throws are dropped without logging.
	 */
	public synchronized void removeInvalidSessions() {

		// Keep only the sessions that can still be wrapped in a SessionImpl

		Map<String,HttpSession> valid = new ReferenceMap();
		
		for (HttpSession h : _sessions.values()) {
			try {
				Session s = new SessionImpl(this, h);
				valid.put(s.getId(), h);
			} catch (Throwable t ) {}
		}
		_sessions = valid;
	}

	public synchronized Collection<Session> getSessions () {

		// potentielle invalide Sessions entfernen.
		removeInvalidSessions();

		List<Session> result = new ArrayList<Session>();
		
		for (HttpSession h : _sessions.values()) {
			try {
				Session s = new SessionImpl(this, h);
				result.add(s);
			} catch (Throwable t) {
				Log.warn("Found invalid session after session-cleanup");
			}
		}
		
		return result;
	}

	/**
	 * Purges first, so an id whose session has become invalid is reported as "Unknown session".
	 */
	private synchronized HttpSession getHttpSession(String sid) throws LicenseException {

		removeInvalidSessions();
		HttpSession h = _sessions.get(sid);
		
		if (h == null)
			throw new LicenseException("Unknown session " + sid);			  
		
		return h;
	}
	
	public synchronized Session getSession(String sid) throws LicenseException {
		HttpSession h = getHttpSession(sid);
		return new SessionImpl(this, h);
	}
	

	/**
	 * Only sessions that still wrap and carry licenseNum are counted.
	 */
	public synchronized int getSessionCount(short licenseNum) {

		removeInvalidSessions();

		int count = 0;
		for (HttpSession h : _sessions.values()) {
			try {
				Session s = new SessionImpl(this, h);
				if (s.getLicenseNumber() == licenseNum ) count++;
			} catch (	Throwable t ) {}
		}
		return count;
		
	}

	public synchronized int getSessionCount(String user) {

		removeInvalidSessions();

		int count = 0;
		for (HttpSession h : _sessions.values()) {
			try {
				Session s = new SessionImpl(this, h);
				if (s.getUser().equals(user)) count++;
				
			} catch (	Exception e ) {
				// Invalid session found
			}
		}
		return count;
		
	}

	@Override
	public synchronized String toString() {
		
		// No purge is done here, so an entry that fails to wrap shows the exception message after
		// its id.
		DateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		StringBuffer buffer = new StringBuffer();
		Set<String> ids = _sessions.keySet();
		
		for (String id : ids) {
			buffer.append(id);
			try {
				HttpSession h = _sessions.get(id);
				Session s = new SessionImpl(this, h);
				buffer.append("  " + s.toString()+ " " + f.format(s.getLastActivity() ));
			} catch (Throwable t ) {
				buffer.append(" "+t.getMessage());
			}
			buffer.append("\n");
		}
		return buffer.toString();
		
	}

}
