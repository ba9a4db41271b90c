/*
 * Thin static wrappers that hand phone numbers straight to the platform PhoneNumberUtils for loose
 * comparison and emergency-number checks.
 */
package com.telteno.common;

import android.telephony.PhoneNumberUtils;

public class PhoneNumberUtility {
	
	/**
	 * @see android.telephony.PhoneNumberUtils#compare(String, String)
	 */
	public static boolean comparePhoneNumbers(String a, String b) {
		return PhoneNumberUtils.compare(a, b);
	}
	
	public static boolean isEmergencyNumber(String number) {
		return PhoneNumberUtils.isEmergencyNumber(number);
	}

}
