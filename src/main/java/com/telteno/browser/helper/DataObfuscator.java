package com.telteno.browser.helper;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.telteno.browser.contract.BrowserContract;
import com.telteno.ms.cryptography.Cryptography;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * Utility class for obfuscation of string data that we don't want visible in SQLite DB.
 * <p/>
 * This class encrypts ContentValues and single values for insertion and decrypts queried values.
 * <p/>
 * It also encrypts the arguments of DB search queries to allow the code to use plain text
 */
public final class DataObfuscator {

    private final Pattern stripPattern;
    private final Pattern equalsPattern;
    private final Pattern logicOperatorPattern;

    final class Obfuscator {
        private DataObfuscator owner = DataObfuscator.this;

        Obfuscator(Context context) {
            //Create the key password from the device's Android ID and the application's package.
            StringBuffer keyPassword = new StringBuffer();
            keyPassword.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .append("|").append(context.getPackageName());

            //Get a symmetric key to be used for encryption and decryption.
            Cryptography.deriveSymmetricKey(
                    keyPassword.toString().getBytes(),
                    Cryptography.FsclmHashID.FSCLM_HASH_SHA256.ordinal(),
                    128, keySalt, key);
        }

        private byte[] encryptBytes(byte[] plain) {
            try {
                if (plain == null) {
                    return emptyBytes;
                }
                // A fresh copy of the shared IV goes into each call, so whatever the cipher call
                // does to its IV argument never reaches the static array or later calls.
                byte[] newIv = new byte[iv.length];
                System.arraycopy(iv, 0, newIv, 0, iv.length);
                // Counter mode produces output the same length as its input, so the output buffer
                // is sized to plain.length.
                byte[] encrypted = new byte[plain.length];
                int result =
                        Cryptography.cipherEncryptBuffer(
                                Cryptography.FsclmCipherID.FSCLM_CIPHER_AES.ordinal(),
                                plain,
                                encrypted,
                                owner.key,
                                16,
                                newIv,
                                Cryptography.FsclmCipherModeID.FSCLM_OPMODE_CNT.ordinal());
                // A nonzero status counts as failure, and emptyBytes is returned instead of the
                // buffer.
                if (result != 0) {
                    return emptyBytes;
                }
                return encrypted;
            } catch (Exception e) {
                return emptyBytes;
            }
        }

        private byte[] decryptBytes(byte[] cipherText) {
            try {
                if (cipherText == null) {
                    return emptyBytes;
                }
                byte[] newIv = new byte[iv.length];
                System.arraycopy(iv, 0, newIv, 0, iv.length);
                // Uses the same key, IV and mode as encryptBytes, which is what lets decrypt undo
                // encrypt.
                byte[] decrypted = new byte[cipherText.length];
                Cryptography.cipherDecryptBuffer(
                        Cryptography.FsclmCipherID.FSCLM_CIPHER_AES.ordinal(),
                        cipherText,
                        decrypted,
                        owner.key,
                        16,
                        newIv,
                        Cryptography.FsclmCipherModeID.FSCLM_OPMODE_CNT.ordinal());

                return decrypted;
            } catch (Exception e) {
                return emptyBytes;
            }
        }
    }

    private static byte[] emptyBytes = new byte[1];

    // Key derivation salt (placeholder)
    private static final byte[] keySalt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] iv = new byte[]{
            35, 111, -83, -6, -81, -123, 40, 94,
            -45, 71, 44, -77, 83, -66, 86, 6};


    private final byte[] key = new byte[32];
    private final Obfuscator obfuscator;

    /**
     * Sets up the patterns encryptArgs uses. equalsPattern folds == (with optional spaces) into =,
     * logicOperatorPattern splits on AND or OR in any letter case, and stripPattern removes spaces
     * and parentheses.
     */
    public DataObfuscator(Context context) {
        obfuscator = new Obfuscator(context);
        stripPattern = Pattern.compile("[ ()]+");
        equalsPattern = Pattern.compile(" ?== ?");
        logicOperatorPattern = Pattern.compile("(?i) AND | OR ");
    }

    /**
     * Rewrites the encrypted columns of from in place and returns the same object. Missing keys
     * and null values are left as they are.
     */
    public final ContentValues encryptValues(final ContentValues from){
        for(String columnName : BrowserContract.encryptedColumns) {
            if(from.containsKey(columnName)) {
                try {
                    String value = from.getAsString(columnName);
                    if(value != null) {
                        byte[] bytes = value.getBytes("UTF-8");
                        from.put(columnName, Base64.encodeToString(obfuscator.encryptBytes(bytes), Base64.NO_WRAP));
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required on every Java platform, so this branch is not
                    // expected to run.
                    from.put(columnName, "");
                }
            }
        }
        return from;
    }

    /**
     * NO_WRAP keeps the Base64 text on one line with no line breaks, so it can be stored and
     * compared as a single value.
     */
    public final String encrypt(String from){
        if(from == null) return null;
        try {
            byte[] bytes = from.getBytes("UTF-8");
            return Base64.encodeToString(obfuscator.encryptBytes(bytes), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Undoes encrypt: it Base64-decodes, decrypts, and reads the bytes as UTF-8. Text that is not
     * valid Base64 makes Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public final String decrypt(String to){
        if(to == null) return null;
        try {
            byte[] bytes = obfuscator.decryptBytes(Base64.decode(to, Base64.NO_WRAP));
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Example: the sql "cc1 = ? AND title = ? OR i3 == ?" becomes "cc1 = ? AND title = ? OR i3=?",
     * which splits into three conditions that strip to cc1=?, title=? and i3=?. Each one advances
     * index, and args[0] and args[2] are encrypted because cc1 and i3 are encrypted columns. A
     * null or empty sql returns args untouched.
     */
    public final String[] encryptArgs(final String sql, final String[] args){
        //NOTE: args array index counts the "=?" conditions of the selection.
        String sqlToSplit = sql;
        if(sql == null || sql.isEmpty()) return args;

        sqlToSplit = equalsPattern.matcher(sql).replaceAll("=");
        String[] conditions = logicOperatorPattern.split(sqlToSplit);
        int index = 0;
        COLUMN_SEARCH: for(String condition: conditions){
            String column = stripPattern.matcher(condition).replaceAll("");
            if(column.endsWith("=?")){
                if(BrowserContract.encryptedColumns.contains(column.substring(0, column.length()-2))){//cut off "=?" at the end
                    byte[] encrypted = emptyBytes;
                    try {
                        encrypted = obfuscator.encryptBytes(args[index].getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {

                    }
                    // Writes into the caller's array, so the array passed in is changed as well as
                    // returned.
                    args[index] = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                    if(index >= args.length) break COLUMN_SEARCH;
                }
                index++;
            }
        }
        return args;
    }

}
