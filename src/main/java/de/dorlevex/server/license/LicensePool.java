/*
 * Defines a store of license keys: lookup, allocation to a user by user type, assignment and
 * removal of keys, and a check over all held licenses.
 */
package de.dorlevex.server.license;

public interface LicensePool {

	public String[] getAssignedUsers(LicenseKey key);
	
	public boolean hasLicense(String key);
	
	public LicenseKey allocateLicense(String user, byte userType) throws LicenseException;
	
	public void assignUsers(String licenseKey, String[] users) throws Exception;
	
	public void addLicense(String licenseKey, String user) throws Exception;
	
	public void removeLicense(String licenseKey) throws Exception;
	
	public void checkAllLicenses() throws LicenseException;
	
	public LicenseKey[] getLicenses();
	
}
