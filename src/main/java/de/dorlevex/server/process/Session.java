/*
 * Contract for the client session that processes are tied to, extending HasRoles, the role
 * interface that AccessManager checks against. It exposes identity, locale, serializable
 * attributes, activity time, license number and type, and an underlying HTTP session object; most
 * calls declare LicenseException.
 */
package de.dorlevex.server.process;

import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.repository.HasRoles;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public interface Session extends HasRoles {
	public String getId() throws LicenseException;
	public Locale getLocale() throws LicenseException;
	public void setAttribute(String key, Serializable value) throws LicenseException;
	public Serializable getAttribute(String key) throws LicenseException;
	public void removeAttribute(String key) throws LicenseException;
	public void markAsActive() throws LicenseException;
	public Date getLastActivity() throws LicenseException;
	public short getLicenseNumber() throws LicenseException;
	public byte getType() throws LicenseException;
	public void kill();
	public void setLicenseKey(LicenseKey key) throws LicenseException;
	public Object getHttpSession();
}
