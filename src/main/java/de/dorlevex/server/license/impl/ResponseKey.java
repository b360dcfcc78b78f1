/*
 * Wraps a response-code string, either accepted as given once its checksum validates or derived
 * from a challenge key; checkLicense compares the two forms through getKey.
 */
package de.dorlevex.server.license.impl;

import de.dorlevex.server.license.LicenseException;

public class ResponseKey {

	private String key;

	/**
	 * The decoded bytes are discarded; only checksum validity matters, and the string is stored
	 * unchanged.
	 */
	public ResponseKey(String key) throws LicenseException {
		try {
			KeyHelper.keyStringToByteArrayWithChecksum(key);
		} catch (LicenseException ce) {
			// wrong checksum
			throw new LicenseException("Invalid license: Wrong checksum for response-key " + key);
		}
		this.key = key;
	}

	/**
	 * The challenge string's ISO-8859-1 bytes are scrambled and re-encoded with a checksum; any
	 * failure becomes a LicenseException.
	 */
	public ResponseKey(ChallengeKey challengeKey) throws LicenseException {
		try {
			byte[] b = challengeKey.getKey().getBytes("8859_1");

			byte[] data = KeyHelper.scramble(b, 7);

			this.key = KeyHelper.byteArrayToKeyStringWithChecksum(data);
			
		} catch (Exception e) {
			throw new LicenseException("Invalid license: " + e.getMessage());
		}
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}

}
