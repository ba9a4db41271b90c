/*
 * Checks, changes and queries the app password kept by ApplicationSettings. When the stored format
 * is PBKDF2, verification derives a 16-byte PBKDF2-HMAC-SHA1 key from the candidate and the stored
 * salt and compares it byte by byte with the stored hash. Otherwise it defers to PasswordUtility.
 */
package com.telteno.ms.settings;

import android.util.Base64;

import com.telteno.common.PasswordUtility;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common password utility class.
 *
 */
public class FSMSPasswordUtility {
	public static boolean verifyPassword(String passwordToCheck) {
		if (passwordToCheck == null)
			return false;

		ApplicationSettings as = ApplicationSettings.getInstance();

		if (as.usesPbkdf2Hash()) {
			// Password is in PBKDF2 format.

			try {
				byte[] password = passwordToCheck.getBytes("UTF-8");
				byte[] salt = Base64.decode(as.getPasswordSalt(), Base64.DEFAULT);
				byte[] storedPasswordHash = Base64.decode(as.getStoredPasswordHash(), Base64.DEFAULT);

				// Big-endian block index 1, appended to the salt for the first PBKDF2 block.
				byte[] counters = {0, 0, 0, 1};
				// HmacSHA1 yields 20 bytes, but only the first 16 are copied here and combined in
				// xor.
				byte[] output = new byte[16]; // resulting key
				byte[] u;

				// PBKDF2 with HmacSHA1, computing a single 16-byte block
				Mac hMac = null;
				for (int outputLength = output.length; outputLength != 0;) {
					hMac = Mac.getInstance("HmacSHA1");
					SecretKeySpec keySpec = new SecretKeySpec(password, "HmacSHA1");

					hMac.init(keySpec);
					
					hMac.update(salt);
					hMac.update(counters);
					
					byte[] computed = hMac.doFinal();

					System.arraycopy(	(u = computed.clone()),
							0, // src pos
							output,
							0, // dst pos
							output.length);

					hMac.init(keySpec);

					// Together with the first HMAC this makes 2500 iterations. Each round hashes
					// the full 20-byte previous result and XORs 16 bytes of the new one into
					// output.
					for (int i = 1; i < 2500; ++i) {
						hMac.update(u);
						computed = hMac.doFinal();

						xor(output, (u = computed.clone()));
						hMac.init(keySpec);
					}

					break;
				}

				return Arrays.equals(output, storedPasswordHash);
			} catch (Exception e) {
				// Any exception, such as an undecodable salt or hash, reports a mismatch.
				return false;
			}
		} else {
			// Backward compatibility.
			// Verify using old PasswordUtility class.
			String storedHashedPassword = as.getStoredPasswordHash();

			return PasswordUtility.verifyPassword(storedHashedPassword,
					passwordToCheck);
		}
	}

	public static boolean changePassword(String currentPassword, String newPassword) {
		boolean result;
		ApplicationSettings applicationSettings = ApplicationSettings.getInstance();

		// With both arguments null, the shared-master-password setting is set and the password is
		// cleared without using the old one. A null new password alone removes the password,
		// passing the current one.
		if (currentPassword == null && newPassword == null) {
			applicationSettings.setSetting(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, true);
			return applicationSettings.clearPassword();
		} else if ( newPassword == null ) {
			return applicationSettings.removePassword(currentPassword);
		}

		result = applicationSettings.changePassword(currentPassword, newPassword);

		return result;
	}
	
	public static boolean hasPassword() {
		return ApplicationSettings.getInstance().isPasswordSet();
	}

	private static void xor(byte[] vec1, byte[] vec2) {
		for (int i = 0; i < 16; ++i)
			vec1[i] = (byte) (vec1[i] ^ vec2[i]);
	}
}
