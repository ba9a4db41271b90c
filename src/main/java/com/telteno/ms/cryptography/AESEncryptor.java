/*
 * Encrypts strings with AES in counter mode through the native Cryptography calls and returns
 * Base64, and reverses the process. deriveKey must succeed first, because it fills the key that
 * both directions use. Each call works from its own copy of the IV. An optional prefix placed
 * before the plaintext lets decrypt reject output that does not start with it. Every failure
 * yields null rather than an exception.
 */
package com.telteno.ms.cryptography;

import android.util.Base64;

public class AESEncryptor {
    private final String password;
    private final byte[] salt;
    private final byte[] iv;
    private final String prefix;

    private final byte[] key = new byte[32]; // 256 bits

    public AESEncryptor(String password, byte[] salt, byte[] iv, String prefix) {
        this.password = password;
        this.salt = salt;
        this.iv = iv;
        this.prefix = prefix;
    }

    /**
     * Derives into key using the SHA-256 hash id and 1024 iterations over the password's bytes in
     * the platform default charset. The native status 0 is the only success value.
     */
    public final boolean deriveKey() {
        int ret = Cryptography.deriveSymmetricKey(this.password.getBytes(),
                                                  Cryptography.FsclmHashID.FSCLM_HASH_SHA256.ordinal(),
                                                  1024,
                                                  this.salt,
                                                  this.key);
        return ret == 0; // SUCCESS
    }

    public final String encrypt(String rawString) {
        if (rawString == null) {
            return null;
        }

        try {
            // A null prefix counts as empty; with prefix "FS|" and text "abc" this gives the 6
            // UTF-8 bytes of "FS|abc".
            byte[] binary = ((this.prefix != null ? this.prefix : "") + rawString).getBytes("UTF-8");
            byte[] ivCopy = new byte[this.iv.length]; // Work on a copy of the IV
            System.arraycopy(this.iv, 0, ivCopy, 0, this.iv.length);
            byte[] encrypted = new byte[binary.length]; // Padding not needed for CTR-mode
            if (0 == Cryptography.cipherEncryptBuffer(Cryptography.FsclmCipherID.FSCLM_CIPHER_AES.ordinal(),
                                                      binary,
                                                      encrypted,
                                                      this.key,
                                                      16,
                                                      ivCopy,
                                                      Cryptography.FsclmCipherModeID.FSCLM_OPMODE_CNT.ordinal()))
            {
                // Ciphertext has the input's length, so those 6 bytes become 8 Base64 characters,
                // kept on one line by NO_WRAP.
                return Base64.encodeToString(encrypted, Base64.NO_WRAP);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public final String decrypt(String encryptedString) {
        if (encryptedString == null) {
            return null;
        }

        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] encrypted = Base64.decode(encryptedString, Base64.NO_WRAP);
            byte[] ivCopy = new byte[this.iv.length]; // Work on a copy of the IV
            System.arraycopy(this.iv, 0, ivCopy, 0, this.iv.length);
            byte[] decrypted = new byte[encrypted.length];
            // The native status is not checked here; the prefix test below decides whether the
            // result is accepted, and with a null or empty prefix any decoded text is returned.
            Cryptography.cipherDecryptBuffer(Cryptography.FsclmCipherID.FSCLM_CIPHER_AES.ordinal(),
                                             encrypted,
                                             decrypted,
                                             this.key,
                                             16,
                                             ivCopy,
                                             Cryptography.FsclmCipherModeID.FSCLM_OPMODE_CNT.ordinal());
            String asResult = new String(decrypted, "UTF-8");
            if (this.prefix != null && this.prefix.length() > 0) {
                if (asResult.indexOf(this.prefix) != 0) {
                    return null; // Bad prefix, failed decryption
                }
                asResult = asResult.substring(prefix.length(), asResult.length());
            }
            return asResult;
        } catch(Exception e) {
        }
        return null;
    }
}
