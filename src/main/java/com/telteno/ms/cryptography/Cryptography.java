/*
 * Declares the JNI entry points for key derivation and for buffer encryption and decryption, with
 * enums whose ordinal values serve as the integer ids those calls take. Class initialization loads
 * both native libraries in the order shown, so if either is missing the first use fails with
 * UnsatisfiedLinkError.
 */
package com.telteno.ms.cryptography;

public class Cryptography {
    /**
     * Constant order is part of the native interface: callers pass ordinal(), so FSCLM_HASH_SHA256
     * goes out as 2. Inserting or reordering constants in any of these enums changes the ids sent.
     */
    public enum FsclmHashID {
        FSCLM_HASH_SHA1,
        FSCLM_HASH_MD5,
        FSCLM_HASH_SHA256,
        FSCLM_HASH_RMD160
    }

    public enum FsclmCipherModeID {
        FSCLM_OPMODE_ECB,
        FSCLM_OPMODE_CBC,
        FSCLM_OPMODE_CFB,
        FSCLM_OPMODE_OFB,
        FSCLM_OPMODE_CNT,
        FSCLM_OPMODE_IWEC
    }

    public enum FsclmCipherID {
        FSCLM_CIPHER_AES,
        FSCLM_CIPHER_BLOWFISH,
        FSCLM_CIPHER_CAST128,
        FSCLM_CIPHER_DES,
        FSCLM_CIPHER_3DES,
        FSCLM_CIPHER_RC2
    }

    /**
     * Callers treat a return of 0 as success and then use the bytes written into derivedKey.
     */
    public static native int deriveSymmetricKey(byte[] password,
                                         int hashId,
                                         int iterations,
                                         byte[] salt,
                                         byte[] derivedKey);

    public static native int cipherEncryptBuffer(int cipherId,
                                          byte[] rawData,
                                          byte[] encryptedData,
                                          byte[] key,
                                          int keyBitLength,
                                          byte[] iv,
                                          int opModeId);

    public static native int cipherDecryptBuffer(int cipherId,
                                          byte[] encryptedData,
                                          byte[] decryptedData,
                                          byte[] key,
                                          int keyBitLength,
                                          byte[] iv,
                                          int opModeId);

    static {
        System.loadLibrary("fsclm");
        System.loadLibrary("fsms_jni");
    }
}
