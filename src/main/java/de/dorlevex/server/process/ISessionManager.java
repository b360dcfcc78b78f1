/*
 * Registry contract for client sessions: it creates placeholder sessions (IOlapProcess uses one
 * when given no session), counts sessions in total or by type or license number, and adds, looks
 * up and removes them by object or id.
 */
package de.dorlevex.server.process;

import de.dorlevex.server.license.LicenseException;

import java.util.Collection;

public interface ISessionManager {
	public Session createDummySession();

	public int getSessionCount();
	public int getSessionCount(String type);
	public int getSessionCount(short licenseNumber);

	public void rememberSession(Session session) throws LicenseException;
	public void removeSession(Session session) throws LicenseException;
	public void removeSession(String id) throws LicenseException;
	public Collection<Session> getSessions();
	public void addSession(Session session, boolean persist) throws LicenseException;
	public void removeSession(String userName, Session session);
	public Session getSession(String id) throws LicenseException;
}
