package com.telteno.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeRulesTest {

	private static final String ALPHABET = "0123456789ABCDEFGHJKLMPRSTUVWXYZ";

	/** The first code with the prefix whose check bits match, searched over the last two symbols. */
	private static String firstValidCode(String prefix) {
		for (char a : ALPHABET.toCharArray()) {
			for (char b : ALPHABET.toCharArray()) {
				for (char c : ALPHABET.toCharArray()) {
					String code = prefix + a + b + c;
					if (SubscriptionNumber.isValid(code)) {
						return code;
					}
				}
			}
		}
		return null;
	}

	@Test
	public void subscriptionCodeChecksItsCheckBitsAndForm() {
		String code = firstValidCode("7K3M9P2R4");
		assertTrue(code != null);
		// one symbol changed breaks the check bits
		char last = code.charAt(11);
		String changed = code.substring(0, 11) + (last == 'Z' ? 'Y' : ALPHABET.charAt(ALPHABET.indexOf(last) + 1));
		assertFalse(SubscriptionNumber.isValid(changed));
		assertFalse(SubscriptionNumber.isValid(null));
		assertFalse(SubscriptionNumber.isValid(code.substring(0, 11)));
		assertFalse(SubscriptionNumber.isValid(code.substring(0, 11) + "!"));
	}

	@Test
	public void passwordHashVerifiesOnlyTheSamePassword() {
		String hash = PasswordUtility.hashPassword("1234");
		assertNotEquals("1234", hash);
		assertTrue(PasswordUtility.verifyPassword(hash, "1234"));
		assertFalse(PasswordUtility.verifyPassword(hash, "1235"));
	}
}
