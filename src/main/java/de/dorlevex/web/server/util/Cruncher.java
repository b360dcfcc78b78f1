/*
 * Turns a string into an uppercase hex token and back. encode runs encodeInt, reverses the hex
 * text and runs encodeInt again, and decode undoes this with decodeInt, reverse and decodeInt.
 * Each char is XORed with CRUNCH mixed with a running key. The key starts at the input length and
 * then takes the low seven bits of the previous encoded value, so each output depends on the chars
 * before it.
 */
package de.dorlevex.web.server.util;

public class Cruncher
	{
	private static final int CRUNCH = 0x97;

	public static String encode(String d)
		{
		return encodeInt(reverse(encodeInt(d))).toUpperCase();
		}

	private static String encodeInt(String d)
		{
		StringBuffer b = new StringBuffer();
		int o = d.length();
		for (int n = 0; n < d.length(); n++)
			{
			int c = d.charAt(n);
			// For example, in encodeInt("A") the key starts at 1, so 0x41 ^ (0x97 ^ 1) = 0xD7 and
			// the output is d7.
			c = c ^ (CRUNCH ^ o);
			o = (c & 0x7F);
			b.append(Integer.toHexString(c));
			}
		return b.toString();
		}

	public static String decode(String t)
		{
		return decodeInt(reverse(decodeInt(t)));
		}

	private static String decodeInt(String t)
		{
		StringBuffer b = new StringBuffer();
		// The key starts at the char count of the encoded text (two hex digits per char). It
		// advances on the encoded value d rather than the result, which mirrors encodeInt;
		// parseInt accepts the uppercase digits that encode produces.
		int o = t.length() / 2;
		for (int n = 0; n < t.length(); n += 2)
			{
			int d = Integer.parseInt(t.substring(n, n + 2), 16);
			int c = d;
			c = c ^ (CRUNCH ^ o);
			o = (d & 0x7F);
			b.append((char) c);
			}
		return b.toString();
		}

	private static String reverse(String t)
		{
		StringBuffer b = new StringBuffer();
		for (int n = t.length() - 1; n >= 0; n--)
			b.append(t.charAt(n));
		return b.toString();
		}
	}
