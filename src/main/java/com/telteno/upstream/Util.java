/*
 * Static helpers: a recursive JSON merge used for event defaults and complements, and a SHA-256
 * hex digest.
 */
package com.telteno.upstream;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Util {

    /**
     * Adds keys missing from target, merges nested objects recursively and replaces other values
     * only with overwriteExisting, returning true if anything was written at any depth. Example:
     * {a:1,b:{c:2}} into {a:0,b:{}} without overwrite adds b.c, keeps a at 0 and returns true.
     */
    public static boolean mergeInto(JSONObject source, JSONObject target, boolean overwriteExisting) throws JSONException {

        boolean result = false;

        Iterator<String> keys = source.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (! target.has(key)) {
                // New complement.
                target.put(key, value);
                result = true;
            }
            else {
                // If target holds a non-object where source has an object, getJSONObject throws
                // and the exception reaches the caller.
                if (value instanceof JSONObject) {
                    if (mergeInto((JSONObject) value, target.getJSONObject(key), overwriteExisting) == true)
                        result = true;
                }
                else if (overwriteExisting) {
                    target.put(key, value);
                    result = true;
                }
            }
        }

        return result;
    }

    public static String sha256(String uri, String userAgent) {
        String input = uri + userAgent;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking turns a negative byte into 0 to 255, so each byte gives two hex digits
                // and the 32-byte digest 64 characters.
                sb.append(String.format(Locale.US, "%02x", aByteData & 0xff));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LogApi.error();
            LogApi.error();
        }

        return "";
    }
}
