/*
 * Computes a digest for a HashAlgorithm, currently only SHA1, which maps to the JCA name "SHA-1".
 */
package com.telteno.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtilities
{
	public enum HashAlgorithm
	{
		SHA1
	}

	public static byte[] digest(HashAlgorithm algorithm, byte[] message)
	{
		byte[] digest = null;

		String name = null;
		switch (algorithm) {
			case SHA1:
				name = "SHA-1";
				break;
			default:
				break;
		}

		if (name != null) {
			try {
				MessageDigest md = MessageDigest.getInstance( name );
				// The result is null unless the provider reports a 20-byte length. It is also null
				// if the algorithm is missing or the message is null, since update then throws
				// NullPointerException.
				if (md.getDigestLength() == 20) {
					md.reset();
					md.update(message);
					digest = md.digest();
				}
			} catch (NoSuchAlgorithmException e) {
			} catch (NullPointerException e) {
			}
		}

		return digest;
	}
}
