/*
 * Acts as a session manager that keeps no sessions: it creates a fresh TestSession on request,
 * reports one session for every count query, and ignores adds and removals.
 */
package de.dorlevex.server.test;

import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;

import java.util.Collection;

public class TestSessionManager implements ISessionManager {

    @Override
    public Session createDummySession() {
        // A new object on each call, so attributes set on one dummy session are not seen by the
        // next.
        return new TestSession();
    }

    /**
     * Always 1, whatever was added or removed, because nothing is stored.
     */
    @Override
    public int getSessionCount() {
        return 1;
    }

    @Override
    public int getSessionCount(short licenseId) {
        return 1;
    }

    @Override
    public int getSessionCount(String user) {
        return 1;
    }

    @Override
    public void addSession(Session session, boolean killExistingSession) throws LicenseException {
    }

    @Override
    public Session getSession(String id) throws LicenseException {
        return null;
    }

    @Override
    public Collection<Session> getSessions() {
        return null;
    }

    @Override
    public void rememberSession(Session session) throws LicenseException {
    }

    @Override
    public void removeSession(Session session) throws LicenseException {
    }

    @Override
    public void removeSession(String _killId) throws LicenseException {
    }

    @Override
    public void removeSession(String userName, Session session) {
    }
}
