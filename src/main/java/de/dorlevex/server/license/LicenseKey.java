package de.dorlevex.server.license;

public interface LicenseKey {

	byte TYPE_ADMIN = 0;
	byte TYPE_POWER = 1;
	byte TYPE_THIN = 2;
	byte TYPE_MANAGER = 3;
	
	/**
	 * Access to the internal type of the key
	 * 
	 * @return The internal type of the license key (0 = admin, 1 = power, 2 = thin, 3 = manager).
	 */
	public byte getType();
	
	public boolean isNamed();
	
	public int getMaxUsers();
	
	public short getLicenseId();
	
	public byte getVersion();
	
	public long getLicenseEnd();
	
	public boolean isWithoutUnlock();

	public boolean isHardwareIndependend();
	
	public String buildKey();
	
}
