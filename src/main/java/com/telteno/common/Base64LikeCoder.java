package com.telteno.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Text coding of keys and texts that travel in SMS and server answers: Base64 with the URL-safe
 * alphabet, without line breaks. Input that is not of that alphabet throws IllegalArgumentException.
 */
public class Base64LikeCoder {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private Base64LikeCoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public static byte[] decodeBytes(String text) {
        if (text == null)
            throw new IllegalArgumentException("null");
        return Base64.decode(text, FLAGS);
    }

    public static String decode(String text) {
        try {
            return new String(decodeBytes(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
