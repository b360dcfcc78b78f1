package de.dorlevex.soap.client.impl;

/**
 * Base64 coding of the SOAP byte arrays and of the Basic authorization header.
 */
public class Base64 {

	/** Option: write the code in one line */
	public static final int DONT_BREAK_LINES = 8;

	/** Length of a line in the code */
	private static final int LINE_LENGTH = 76;

	private static final byte[] NEW_LINE = { '\n' };

	private Base64() {
	}

	/**
	 * Encode bytes, broken into lines of 76 characters.
	 * @param source Bytes
	 * @return Base64 code
	 */
	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0);
	}

	/**
	 * Encode bytes.
	 * @param source Bytes
	 * @param options {@link #DONT_BREAK_LINES} or 0
	 * @return Base64 code
	 */
	public static String encodeBytes(byte[] source, int options) {
		if ((options & DONT_BREAK_LINES) != 0) {
			return java.util.Base64.getEncoder().encodeToString(source);
		}
		return java.util.Base64.getMimeEncoder(LINE_LENGTH, NEW_LINE).encodeToString(source);
	}

	/**
	 * Decode Base64 code; line breaks and other white space are skipped.
	 * @param code Base64 code
	 * @return Bytes
	 */
	public static byte[] decode(String code) {
		return java.util.Base64.getMimeDecoder().decode(code);
	}
}
