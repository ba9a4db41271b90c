/*
 * Wraps AESEncryptor with a key derived from the device's ANDROID_ID joined by "|" to the app's
 * package name, plus a fixed prefix. Both methods fall back to returning their input unchanged
 * when native code is unsupported, when key derivation fails, or when a single operation fails. A
 * null result therefore comes only from a null input.
 */
package com.telteno.ms.cryptography;

import android.content.Context;
import android.provider.Settings;

import com.telteno.common.DeviceInformation;
import com.telteno.ms.engine.MobileSecurityApplication;

public class DataEncryptor {
    private static final byte[] salt = new byte[16]; // Placeholder salt

    /**
     * Shared by every instance; AESEncryptor copies it before each cipher call rather than handing
     * this array to native code.
     */
    private static final byte[] iv = new byte[]{(byte) 0x23,
                                          (byte) 0x6F,
                                          (byte) 0xAD,
                                          (byte) 0xFA,
                                          (byte) 0xAF,
                                          (byte) 0x85,
                                          (byte) 0x28,
                                          (byte) 0x5E,
                                          (byte) 0xD3,
                                          (byte) 0x47,
                                          (byte) 0x2C,
                                          (byte) 0xB3,
                                          (byte) 0x53,
                                          (byte) 0xBE,
                                          (byte) 0x56,
                                          (byte) 0x06};

    private final AESEncryptor encryptor;
    /**
     * True only on the unsupported branch; a failed derivation instead leaves it false with
     * encryptor null, which passes data through the same way.
     */
    private final boolean disabled;

    public DataEncryptor() {
        this(MobileSecurityApplication.getInstance());
    }

    public DataEncryptor(Context context) {
        // When this check is true no AESEncryptor is built, so this constructor never reaches
        // Cryptography or its native libraries.
        if (!DeviceInformation.isNativeCodeUnsupported(context)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                                                         Settings.Secure.ANDROID_ID);
            AESEncryptor tmp = new AESEncryptor(androidId + "|" + context.getPackageName(),
                                                salt,
                                                iv,
                                                "FS|");
            if (!tmp.deriveKey()) {
                this.encryptor = null;
            } else {
                this.encryptor = tmp;
            }
            this.disabled = false;
        } else {
            // Encryption is skipped on such devices
            this.encryptor = null;
            this.disabled = true;
        }
    }

    public final String encrypt(String raw) {
        if (!this.disabled) {
            String encrypted = this.encryptor != null ? this.encryptor.encrypt(raw) : null;
            if (encrypted == null) {
                return raw;
            } else {
                return encrypted;
            }
        }
        return raw;
    }

    public final String decrypt(String encrypted) {
        if (!this.disabled) {
            String raw = this.encryptor != null ? this.encryptor.decrypt(encrypted) : null;
            // Input that does not decrypt to text with the expected prefix, such as plain text or
            // malformed Base64, is returned as given.
            if (raw == null) {
                return encrypted;
            } else {
                return raw;
            }
        }
        return encrypted;
    }
}
