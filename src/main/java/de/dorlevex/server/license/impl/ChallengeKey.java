package de.dorlevex.server.license.impl;

import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;

/**
 * This class is responsible for the generation and the 
 * reading of challenge-keys. A challenge-key is used to unlock
 * license-keys by considering the hardware on which the milap-server
 * is running.
 */
public class ChallengeKey {

	private short licenseId;
	private byte version;
	private String hardwareKey;
	private byte[] key;

	/**
	 * Constructor: Generates a challenge-key to be used to unlock license-keys
	 * 
	 * @param licenseKey The license-key that will be used to unlock the challenge-key
	 * @param version The installation's version the challenge-key is requested for
	 * @throws LicenseException
	 */
	public ChallengeKey(LicenseKey licenseKey, byte version) throws LicenseException {
		try {
			if(licenseKey.isWithoutUnlock()) {
				throw new LicenseException("Unable to create ChallengeKey for LicenseKey without unlock");
			}
			this.licenseId = licenseKey.getLicenseId();
			this.version = version;
			String hardwareKey = "";
			if(!licenseKey.isHardwareIndependend()) {
				hardwareKey = buildHardwareKey();
			}
			byte[] codedIps = KeyHelper.scramble(hardwareKey.getBytes("8859_1"), 4); 
			this.hardwareKey = KeyHelper.byteArrayToKeyString(codedIps);
			key = new byte[7];
			key[0] = (byte) ((licenseId >> 8) | 0x80);
			key[1] = (byte) (licenseId & 0xff);
			key[2] = version;
			key[3] = codedIps[0];
			key[4] = codedIps[1];
			key[5] = codedIps[2];
			key[6] = codedIps[3];
		} catch (UnsupportedEncodingException e) {
			throw new LicenseException("Invalid license: " + e.getMessage());
		}
	}
	
	/**
	 * Generates a hardware identification built from the host name
	 * and the operating system's name, version, architecture and
	 * processor count.
	 * 
	 * @return Hardware Id for this server, or an empty string on failure
	 */
	private String buildHardwareKey() {
		StringBuffer b = new StringBuffer();
		try {
			b.append(InetAddress.getLocalHost().getHostName() + "/");
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
		try {
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			b.append(os.getName() + "/" + os.getVersion() + "/" + os.getArch() + "/" + os.getAvailableProcessors());
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
		return b.toString();
	}
	
	/**
	 * Constructor: Build a challenge-key object based on an
	 * already existing challenge-key.
	 * 
	 * @param key The challenge-key to be parsed
	 * @throws LicenseException
	 */
	public ChallengeKey(String key) throws LicenseException {
		try {
			this.key = KeyHelper.keyStringToByteArrayWithChecksum(key);
			if(this.key.length != 7) {
				throw new LicenseException("Invalid license: Invalid challenge-key");
			}
			licenseId = (short) ((this.key[0] << 8) + ((this.key[1] & 0xff)));
			if((licenseId & 0x8000) != 0) {
				licenseId &= 0x7fff;
				version = this.key[2];
				byte[] codedIps = new byte[4];
				System.arraycopy(this.key, 3, codedIps, 0, 4);
				hardwareKey = KeyHelper.byteArrayToKeyString(codedIps);
			} else {
				byte[] codedIps = new byte[5];
				System.arraycopy(this.key, 2, codedIps, 0, 5);
				hardwareKey = KeyHelper.byteArrayToKeyString(codedIps);
				version = 0;
			}
		} catch (LicenseException e) {
			throw new LicenseException("Invalid license: Invalid challenge-key (wrong checksum)");
		}
	}
	
	/**
	 * @return This challenge-key as string-code
	 */
	public String getKey() {
		return KeyHelper.byteArrayToKeyStringWithChecksum(key);
	}
	
	/**
	 * @return The version the challenge-key works with
	 */
	public short getVersion() {
		return version;
	}
	
	/**
	 * @return The coded represenation of the challenge-key's hardware-dependencies.
	 */
	public String getHardwareKey() {
		return hardwareKey;
	}

	/**
	 * @return The id of the challenge-key is extracted from the underlying
	 * license-key and used to identify the correct license-key in the 
	 * license-pool
	 */
	public short getLicenseId() {
		return licenseId;
	}
}
