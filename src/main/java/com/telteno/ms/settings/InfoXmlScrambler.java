package com.telteno.ms.settings;

import android.content.Context;
import android.provider.Settings;

import com.telteno.common.DeviceInformation;
import com.telteno.ms.cryptography.AESEncryptor;
import com.telteno.util.encoding.AESObfuscator;

class InfoXmlScrambler {
	/**
	 * Fixed at construction from DeviceInformation.isAndroidTv. It picks the scheme for scramble
	 * and whether an encryptor is built at all.
	 */
	final boolean useObfuscator;
	final AESEncryptor encryptor;
	private final AESObfuscator obfuscator;
	
	/**
	 * Fixed fallback key and IV, used on TVs or when the subscription info gives no key material.
	 */
	private static final byte[] defaultKey = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0,
														0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] defaultIv = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			                                             0, 0, 0, 0, 0, 0 };
	
	public InfoXmlScrambler(final Context c, boolean forceObfuscator) {
		final String secureAndroidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String packageName = c.getPackageName();
        // The seed ties key derivation to this device and this app package, so stored values
        // cannot be read under a different Android ID or package name.
        final String seed = secureAndroidId + "|" + packageName;
        
        useObfuscator = DeviceInformation.isAndroidTv(c);
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        
        // On TV the default key and iv are used; otherwise they are taken from the subscription info.
        byte[] frb = useObfuscator ? defaultKey : SubscriptionInfoHelper.getKeyAndIv(c);
        if (frb == null || useObfuscator) {
        	key = defaultKey;
            iv = defaultIv;
        } else {
            System.arraycopy(frb, 0, key, 0, 16);
            System.arraycopy(frb, 16, iv, 0, 16);
        }
        
        {
            if (!useObfuscator) {
	        	final AESEncryptor aesenr = new AESEncryptor(seed, key, iv, "InfoXml|");
	        	// If deriveKey fails, encryptor stays null, and scramble then stores values as
	        	// plain text on devices that are not TVs.
	        	encryptor = aesenr.deriveKey() ? aesenr : null;
            } else {
            	encryptor = null;
            }
        }
        
        {
            if (forceObfuscator || useObfuscator) {
            	obfuscator = new AESObfuscator(seed, key, iv, "InfoXml|");
            } else {
            	obfuscator = null;
            }
        }        	
	}
	
    public final String scramble(final String value) {
        if (!useObfuscator) {
	        final String encryptedValue = encryptor != null ? encryptor.encrypt(value) : null;
	        return encryptedValue == null ? value : encryptedValue;
        }
        try {
			return obfuscator.obfuscate(value);
		} catch (Exception e) {
			return value;
		}
    }
    
    public final String unscramble(final String encryptedValue) {
        try {
			return obfuscator.unobfuscate(encryptedValue);
		} catch (Exception e) {
			return encryptedValue;
		}
    }
}
