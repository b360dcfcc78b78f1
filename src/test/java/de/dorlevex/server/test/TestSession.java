/*
 * Stands in as an in-memory session for one fixed user: attributes live in a per-instance HashMap,
 * the id, user and locale are constants, and the lifecycle and license calls do nothing or return
 * null or zero.
 */
package de.dorlevex.server.test;

import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.process.Session;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TestSession implements Session {

    /**
     * Not synchronized and not shared: each TestSession, and so each dummy session from
     * TestSessionManager, starts with an empty map.
     */
    private Map<String, Serializable> attributes = new HashMap<String, Serializable>();

    @Override
    public void setAttribute(String name, Serializable value) throws LicenseException {
        // A null value is stored as given, so getAttribute then returns null exactly as it does
        // for a name that was never set.
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) throws LicenseException {
        attributes.remove(name);
    }

    @Override
    public Serializable getAttribute(String name) throws LicenseException {
        return attributes.get(name);
    }

    @Override
    public String getId() throws LicenseException {
        return "TestSession";
    }

    @Override
    public Locale getLocale() throws LicenseException {
        return Locale.GERMANY;
    }

    @Override
    public String getUser() throws Exception {
        return "TestUser";
    }

    @Override
    public boolean isInRole(String role) throws Exception {
        // Only "iolapUser", the user role of TestConfiguration, is granted; the match is case
        // sensitive and a null role gives false.
        if ("iolapUser".equals(role)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void markAsActive() throws LicenseException {
    }

    @Override
    public Object getHttpSession() {
        return null;
    }

    @Override
    public Date getLastActivity() throws LicenseException {
        return null;
    }

    @Override
    public short getLicenseNumber() throws LicenseException {
        return 0;
    }

    @Override
    public byte getType() throws LicenseException {
        return 0;
    }

    @Override
    public void kill() {
    }

    @Override
    public void setLicenseKey(LicenseKey licenseKey) throws LicenseException {
    }
}
