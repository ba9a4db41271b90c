package com.telteno.util.encoding;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible scrambling of stored values in plain Java: AES/CBC with a key derived from a seed
 * (PBKDF2, the salt given), the prefix written in front of the value so a wrong key is noticed.
 */
public class AESObfuscator {
    private final Cipher encryptor;
    private final Cipher decryptor;
    private final String prefix;

    public AESObfuscator(String seed, byte[] salt, byte[] iv, String prefix) {
        this.prefix = prefix;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec keySpec = new PBEKeySpec(seed.toCharArray(), salt, 1024, 256);
            SecretKeySpec secret = new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
        } catch (Exception e) {
            throw new IllegalStateException("Invalid environment", e);
        }
    }

    public final synchronized String obfuscate(String original) throws Exception {
        if (original == null)
            return null;
        return Base64.encodeToString(encryptor.doFinal((prefix + original).getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Throws when the value was not made by obfuscate with the same seed, key and prefix. */
    public final synchronized String unobfuscate(String obfuscated) throws Exception {
        if (obfuscated == null)
            return null;
        String result = new String(decryptor.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), "UTF-8");
        if (!result.startsWith(prefix))
            throw new IllegalArgumentException("Header not found");
        return result.substring(prefix.length());
    }
}
