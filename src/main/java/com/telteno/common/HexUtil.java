/*
 * Formats one byte as two uppercase hex digits, e.g. -1 gives "FF" and 10 gives "0A".
 */
package com.telteno.common;

public class HexUtil {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); /* The letter hex should be capital */

	public static String toHex(byte b) {
		char[] buf = new char[2];
		buf[0] = HEX_DIGITS[(b & 0xF0) >>> 4];
		buf[1] = HEX_DIGITS[b & 0x0F];
		return new String(buf);
	}
}
