package de.dorlevex.server.license.impl;

import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;

import java.util.Date;

/**
 * This class implements license-keys for the milap-server. It ensures the right init, reading and writing
 * of license-keys.
 * 
 * Format of a license-key (except outer checksum):
 * (n:0-4) = long >> 16 (5 bytes)
 * (n:5-6) = short (licenseId)
 * (n:7) = byte (version)
 * (n:8) = byte (internal configuration)
 * (n:9-10) = short (user-count)
 * (n:11) = byte (type [admin, power, ...])
 * (n:12) = byte (reserved)
 * (n:13) = byte (flags [named: unnamed: hardwareindependend: nounlock:])
 * (n:14) = byte (inner checksum)
 */
public class LicenseKeyImpl implements LicenseKey {

	public static final byte CURRENT_VERSION = 0x1f;
	
	public static final byte TYPE_ADMIN = 0;
	public static final byte TYPE_POWER = 1;
	public static final byte TYPE_THIN = 2;
	
	private long licenseEnd;
	private short licenseId;
	private byte version;
	private short maxUsers;
	private boolean named;
	private byte type;
	private boolean withoutUnlock;
	private boolean hardwareIndependend;

	/**
	 * Constructor: Creates a new license-key by setting all values properly.
	 * 
	 * @param licenseEnd The end-date of the license
	 * @param licenseId The license-id. Must be unique for each license.
	 * @param version The version of the installation the user is allowed to use
	 * @param maxUsers Maximum number of users
	 * @param named <tt>true</tt>: key is named, <tt>false</tt>: key is unnamed
	 * @param type Type of the user (normal, administrator, ...)
	 * @param hardwareIndependend <tt>true</tt>: Key will not be hardware-dependend
	 * @param withoutUnlock <tt>true</tt>: This key is only used to create challenge-keys, but not as a valid
	 * license-key.
	 */
	public LicenseKeyImpl(long licenseEnd, short licenseId, byte version, short maxUsers, boolean named, byte type, boolean hardwareIndependend, boolean withoutUnlock) {
		super();
		this.licenseEnd = licenseEnd;
		this.licenseId = licenseId;
		this.version = version;
		this.maxUsers = maxUsers;
		this.named = named;
		this.type = type;
		this.hardwareIndependend = hardwareIndependend;
		this.withoutUnlock = withoutUnlock;
	}
	
	/**
	 * Contructor: Parses a license-key-string to generate a license-key object
	 * representation. Hardware-dependencies are not considered here, that means
	 * they are not validated.
	 * 
	 * @param key The key (including checksum) the license-key will be generated from
	 * @throws LicenseException
	 */
	public LicenseKeyImpl(String key) throws LicenseException {
		byte[] array = null;
		try {
			array = KeyHelper.keyStringToByteArrayWithChecksum(key);
		} catch(LicenseException e) {
			throw new LicenseException("Invalid license: Wrong checksum 1");
		}
		byte checksum = array[array.length - 1];
		for(int n = 0; n < array.length - 1; n ++) {
			array[n] ^= checksum;
			checksum += (byte) 0x99;
		}
		byte checksum2 = 122;
		for(int n = 0; n < array.length - 1; n ++) {
			checksum2 = (byte) (checksum2 ^ array[n]);
		}
		checksum2 ^= (byte) 0x77;
		if(checksum2 != array[array.length - 1]) {
			throw new LicenseException("Invalid license: Wrong checksum 2");
		}
		licenseEnd =
			((array[0] & 0xff) << 32) |
			((array[1] & 0xff) << 24) |
			((array[2] & 0xff) << 16) |
			((array[3] & 0xff) << 8) |
			((array[4] & 0xff) << 0);
		licenseEnd <<= 16;
		licenseId = (short) decode(array[5], array[6]);
		version = array[7];
		//Reserved..
		maxUsers = (short) decode(array[9], array[10]);
		type = array[11];
		//Reserved..
		byte flags = array[13];
		named = (flags & 1) != 0;
		hardwareIndependend = (flags & 2) != 0;
		withoutUnlock = (flags & 4) != 0;
	}

	/**
	 * @return The license-key as string-object
	 */
	public String buildKey() {
		byte[] array = new byte[15];
		long licenseEnd = this.licenseEnd;
		licenseEnd >>= 16;
		array[4] = (byte) (licenseEnd & 0xffl); licenseEnd >>= 8;
		array[3] = (byte) (licenseEnd & 0xffl); licenseEnd >>= 8;
		array[2] = (byte) (licenseEnd & 0xffl); licenseEnd >>= 8;
		array[1] = (byte) (licenseEnd & 0xffl); licenseEnd >>= 8;
		array[0] = (byte) (licenseEnd & 0xffl);
		array[5] = (byte) (licenseId / 256);
		array[6] = (byte) (licenseId % 256);
		array[7] = version;
		array[8] = 0;
		array[9] = (byte) (maxUsers / 256);
		array[10] = (byte) (maxUsers % 256);
		array[11] = type;
		array[12] = 0;
		byte flags = 0;
		flags |= named ? 1 : 0;
		flags |= hardwareIndependend ? 2 : 0;
		flags |= withoutUnlock ? 4 : 0;
		array[13] = flags;
		byte checksum = 122;
		for(int n = 0; n < array.length - 1; n ++) {
			checksum = (byte) (checksum ^ array[n]);
		}
		checksum ^= (byte) 0x77;
		array[array.length - 1] = checksum;
		for(int n = 0; n < array.length - 1; n ++) {
			array[n] ^= checksum;
			checksum += (byte) 0x99;
		}
		return KeyHelper.byteArrayToKeyStringWithChecksum(array);
	}
	
	public boolean isNamed() {
		return named;
	}
	
	public boolean isHardwareIndependend() {
		return hardwareIndependend;
	}

	public boolean isWithoutUnlock() {
		return withoutUnlock;
	}
	
	public int getMaxUsers() {
		if(maxUsers == 0) {
			return Integer.MAX_VALUE;
		}  
		return maxUsers;
	}
		
	public short getLicenseId() {
		return licenseId;
	}

	public long getLicenseEnd() {
		if(licenseEnd == 0l) {
			return Long.MAX_VALUE;
		}
		return licenseEnd;
	}
	
	public byte getVersion() {
		return version;
	}

	public byte getType() {
		return type;
	}
	
	public boolean isUsableForAdmin() {
		if(type == TYPE_ADMIN) {
			return true;
		}
		return false;
	}
	
	public boolean isUsableForPowerUser() {
		if(type == TYPE_ADMIN || type == TYPE_POWER) {
			return true;
		}
		return false;
	}
	
	private int decode(byte b1, byte b2) {
		return ((b1 & 0xff) << 8) + ((b2 & 0xff) << 0);
	}

	@Override
	public String toString() {
		return "" +
			"KEY:         " + buildKey() + "\n" +
			"----------------------------------------------------\n" +
			"ID:          " + licenseId + "\n" + 
			"VERSION:     " + version + "\n" + 
			"LICENSE-END: " + new Date(getLicenseEnd()) + "";
	}
	
}
