/*
 * Encrypts and decrypts strings with AES in CBC mode. The constructor derives the key once from
 * the two joined secret parts, using PBKDF2-HMAC-SHA1 with 255 iterations and a fixed salt and IV.
 * Ciphertext travels as single-line Base64, so decrypt accepts only text produced by encrypt with
 * the same two parts. Failures surface as SettingException.
 */
package com.telteno.ufo.util;

import android.util.Base64;

import com.telteno.ufo.SettingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringObfuscator {
    private static final byte[] IV = new byte[]{75, 57, -53, 119, -99, -118, -51, -18, 123, 93, 56, 54, -86, 78, 37, -50};
    private static final byte[] SALT = new byte[16];
    private IvParameterSpec ivSpec;
    private boolean initialized = false;
    private SecretKeySpec keySpec;
    private String secret = null;

    public StringObfuscator(String part1, String part2) {
        this.secret = part1 + part2;
        try {
            // The PBEKeySpec requests 256 bits, so the SecretKeySpec holds a 32-byte AES key; any
            // failure here stops construction with a SettingException.
            this.keySpec = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(this.secret.toCharArray(), SALT, 255, 256)).getEncoded(), "AES");
            this.ivSpec = new IvParameterSpec(IV);
            this.initialized = true;
        } catch (Exception e) {
            throw new SettingException("StringObfuscator init failed: " + e.getMessage());
        }
    }

    public final String encrypt(String input) {
        if (input == null) {
            return null;
        }
        String res = null;
        // The constructor either sets this flag or throws, so every constructed instance reaches
        // the cipher.
        if (this.initialized) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 1 is Cipher.ENCRYPT_MODE. PKCS5 padding rounds the UTF-8 bytes up to whole
                // 16-byte blocks, so a 5-byte input gives 16 bytes of ciphertext, or 24 Base64
                // characters.
                cipher.init(1, this.keySpec, this.ivSpec);
                // Flag 2 is Base64.NO_WRAP, which gives one line with no line breaks.
                res = Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), 2);
            } catch (Exception e) {
                throw new SettingException("Encrypt failed: " + e.getMessage());
            }
        }
        return res;
    }

    public final String decrypt(String input) {
        if (input == null) {
            return null;
        }
        String res = null;
        if (this.initialized) {
            try {
                byte[] decoded = Base64.decode(input, 2);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE; a wrong key or altered input normally fails the
                // padding check and becomes a SettingException.
                cipher.init(2, this.keySpec, this.ivSpec);
                res = new String(cipher.doFinal(decoded), "UTF-8");
            } catch (Exception e) {
                throw new SettingException("Decrypt failed: " + e.getMessage());
            }
        }
        return res;
    }
}
