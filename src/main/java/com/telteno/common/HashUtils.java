/*
 * Returns the MD5 of a string's default-charset bytes as 32 lowercase hex characters, or an empty
 * string if MD5 is unavailable.
 */
package com.telteno.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	public static final String md5Hex(String ePassword) {
		try
		{
			MessageDigest lMessageDigest = MessageDigest.getInstance("MD5");
			lMessageDigest.update(ePassword.getBytes());

			byte[] lMd5Bytes = lMessageDigest.digest();
			StringBuilder lMd5Value = new StringBuilder();

			for(int lByte : lMd5Bytes)
			{
				// Masking maps negative bytes to 0..255, and the padding makes 0x0A come out as
				// "0a" rather than "a".
				String lHexValue = Integer.toHexString(lByte & 0xFF);
				while(lHexValue.length() < 2)
				{
					lHexValue = "0" + lHexValue;
				}
				lMd5Value.append(lHexValue);
			}
			return lMd5Value.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
