/*
 * Validates and formats 12-character subscription codes. isValid normalizes the input and decodes
 * each character as 5 bits from a 32-symbol alphabet into 60 bits. It then checks that the last 12
 * bits equal the first 12 bits of a SHA-1 hash over a fixed 16-byte prefix followed by the first
 * 48 bits. format only inserts dashes and checks no checksum.
 */
package com.telteno.common;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubscriptionNumber {

	public static boolean isValid(String s) {
		if (s == null) {
			return false;
		}

		String normalizedSubscriptionNumber = normalize(s);

		if (normalizedSubscriptionNumber.length() != 12) {
			return false;
		}

		Pattern pattern = Pattern.compile("[^A-Za-z0-9]");
		Matcher matcher = pattern.matcher(normalizedSubscriptionNumber);
		if (matcher.find()) {
			return false;
		}

		byte[] subscriptionNumberBytes = new byte[8];
		Arrays.fill(subscriptionNumberBytes, (byte) 0);

		for (int i = 0; i < 12; ++i) {
			int pos = -1;
			char octet = normalizedSubscriptionNumber.charAt(i);
			// The alphabet omits I, N, O and Q; normalize has already mapped I, O and Q to digits,
			// so an N reaches this branch and fails.
			pos = "0123456789ABCDEFGHJKLMPRSTUVWXYZ".indexOf(octet);
			if (pos < 0) {
				subscriptionNumberBytes = null;
				break;
			}

			// Character i fills bits 5i to 5i+4, most significant first; for i=1, shift is -2, so
			// its top 3 bits go to the low end of byte 0 and its low 2 bits to the top of byte 1
			// with shift 6, while bits pushed past 8 are dropped by the byte cast in |=.
			int shift = ((8 - (((i * 5) % 8))) - 5);
			int index = (i * 5) / 8;

			if (shift < 0) {
				// bits are shifted towards the left
				subscriptionNumberBytes[index] |= pos >>> (-shift);
				index += 1; // Next index
				shift += 8;
			}
			subscriptionNumberBytes[index] |= pos << shift;
		}

		if (subscriptionNumberBytes == null) {
			return false;
		}
		byte[] expected = new byte[2];
		// The 60 bits fill bytes 0 to 6 and the top nibble of byte 7; bytes 6 and 7 hold the 12
		// check bits, bytes 0 to 5 the payload.
		System.arraycopy(subscriptionNumberBytes, 6, expected, 0, 2);

		byte[] bytes = new byte[6];
		System.arraycopy(subscriptionNumberBytes, 0, bytes, 0, 6);

		// 16-byte salt placed before the encoded bytes
		byte[] shaInput = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] shaInput2 = new byte[16 + 6];
		System.arraycopy(shaInput, 0, shaInput2, 0, 16);
		System.arraycopy(bytes, 0, shaInput2, 16, 6);

		byte[] sha1 = null;
		byte[] given = HashUtilities.digest(HashUtilities.HashAlgorithm.SHA1, shaInput2);
		if (given != null) {
			byte[] sha1Expected = given;
			if (sha1Expected.length == 20) {
				// Clearing the low nibble of hash byte 1 keeps 12 bits, matching the low nibble of
				// byte 7 that decoding leaves zero.
				sha1Expected[1] &= 0xF0;
				sha1 = new byte[2];
				System.arraycopy(sha1Expected, 0, sha1, 0, 2);
			}
		}

		if (sha1 == null) {
			return false;
		}
		if (!Arrays.equals(sha1, expected)) {
			return false;
		}

		return true;
	}

	public static String normalize(String subscriptionNumber) {
		if (subscriptionNumber != null) {
			// For example "o1i-q" loses its dash, becomes "O1IQ", then "0110".
			return subscriptionNumber.replace("-", "").toUpperCase(Locale.getDefault()).replace('O', '0').replace('Q', '0').replace('I', '1');
		}
		return "";
	}

	public static String format(String s) {
		boolean matches = false;
		if (s != null) {
			// Accepts either 12 letters and digits or three groups of 4 joined by dashes.
			matches = s.matches("([0-9A-Za-z]{4}-[0-9A-Za-z]{4}-|[0-9A-Za-z]{8})[0-9A-Za-z]{4}");
			if (matches) {
				int length = s.length();
				StringBuilder builder = new StringBuilder (s);
				
				if (length == 12) {
					// For "ABCD1234WXYZ", inserting at 4 then 9 gives "ABCD-1234-WXYZ"; the bound
					// stays the original 12, so no third dash is added, and dashed input is
					// returned unchanged.
					for (int i = 4; i < length; i += 5) {
						builder = builder.insert(i, '-');
					}
				}
			 
				return builder.toString();
			}
		}

		return "";
	}
}
