/*
 * Computes an HMAC through native code. Null or empty keys and messages return null before the
 * native call, and calls are serialized on the class lock.
 */
package com.telteno.common;

public class Hmac
{
	public static synchronized byte[] computeHmac (byte[] key, byte[] message)
	{
		if (key == null || message == null || key.length == 0 || message.length == 0) {
			return null;
		}

		return nativeHmacDigest (key, message);
	}

	private static native byte[] nativeHmacDigest (byte[] pre_shared_key,
			byte[] client_protocol_nonce);
}
