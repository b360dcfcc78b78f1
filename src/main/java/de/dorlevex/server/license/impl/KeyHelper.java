/*
 * Turns key bytes into upper-case hex text grouped two bytes per hyphen and back, optionally
 * appending and checking a trailing checksum byte, and folds byte arrays into scrambled fixed-size
 * arrays; for example, {0x12,0x34,0x56} becomes "1234-56".
 */
package de.dorlevex.server.license.impl;

import de.dorlevex.server.license.LicenseException;

public class KeyHelper {

	public static String byteArrayToKeyStringWithChecksum(byte[] key) {
		byte[] longKey = new byte[key.length + 1];
		System.arraycopy(key, 0, longKey, 0, key.length);
		// The last byte is still 0 here, and buildChecksum skips it anyway.
		longKey[longKey.length -1] = buildChecksum(longKey);
		return byteArrayToKeyString(longKey);
	}
	
	public static String byteArrayToKeyString(byte[] key) {
		StringBuffer result = new StringBuffer();
		for(int n = 0; n < key.length; n ++) {
			if(n > 0 && n % 2 == 0) {
				result.append("-");
			}
			// For negative bytes, toHexString yields eight digits (for example, -1 gives
			// "ffffffff"), and keeping the last two yields "ff".
			String s = "00" + Integer.toHexString(key[n]);
			s = s.substring(s.length() - 2, s.length());
			result.append(s.toUpperCase());
		}
		return result.toString();
	}
	
	public static byte[] keyStringToByteArray(String key) {
		int length = 0;
		for(int n = 0; n < key.length(); n ++) {
			if(key.charAt(n) != '-') {
				length ++;
			}
		}
		length /= 2;
		byte[] result = new byte[length];
		int pos = 0;
		for(int n = 0; n < result.length; n ++) {
			// This expects a hyphen after every four hex digits, so pos steps over one character
			// per group.
			if(n > 0 && n % 2 == 0) {
				pos ++;
			}
			String byteText = key.substring(pos, pos + 2);
			result[n] = (byte) Integer.parseInt(byteText, 16);
			pos += 2;
		}
		return result;
	}
	
	public static byte[] keyStringToByteArrayWithChecksum(String key) throws LicenseException {
		try {
			byte[] longKey = keyStringToByteArray(key);
			byte checksum = buildChecksum(longKey);
			// The checksum is recomputed over every byte but the last and must equal that last
			// byte.
			if(longKey[longKey.length - 1] != checksum) {
				throw new LicenseException("Invalid license: Internal error (wrong checksum)");
			}
			byte[] result = new byte[longKey.length - 1];
			System.arraycopy(longKey, 0, result, 0, result.length);
			return result;
		} catch(LicenseException e) {
			throw e;
		} catch(Exception e) {
			throw new LicenseException("Invalid license: " + e.getMessage());
		}
	}
	
	/**
	 * The salt starts as the seed XORed with every input byte; each input byte is then XORed with
	 * a running salt and folded into index n modulo newSize. Empty input gives all zeros.
	 */
	public static byte[] scramble(byte[] value, int newSize) {
		byte salt = 121;
		for(int n = 0; n < value.length; n ++) {
			salt = (byte) (salt ^ value[n]);
		}
		byte[] newValue = new byte[newSize];
		for(int n = 0; n < value.length; n ++) {
			salt = (byte) (salt ^ value[value.length - (n + 1)]);
			newValue[n % newValue.length] ^= (value[n] ^ salt);
		}
		return newValue;
	}
	
	private static byte buildChecksum(byte[] value) {
		byte checksum = 49;
		// Two identical passes shift left and XOR in each byte except the last.
		for(int n = 0; n < value.length - 1; n ++) {
			checksum = (byte) (checksum << 1);
			checksum = (byte) (checksum ^ value[n]);
		}
		for(int n = 0; n < value.length - 1; n ++) {
			checksum = (byte) (checksum << 1);
			checksum = (byte) (checksum ^ value[n]);
		}
		return checksum;
	}
	
}
