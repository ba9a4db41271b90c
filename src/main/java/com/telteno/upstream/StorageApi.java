package com.telteno.upstream;

/**
 * Persistent key value storage solution for use by the implementation of the API.
 */
public interface StorageApi {
    /**
     * @param key key to the value
     * @param defaultValue default value to return if key not found
     * @return the string corresponding to key otherwise defaultValue. If defaultValue is not null and result is not
     *          null, the returned value must be one which was stored using putString().
     *
     * Should be thread safe when performed in the following order:
     *      putString(k, v); getString(k) [reader thread];
     */
    String getString(String key, String defaultValue);

    /**
     * @param key key of the value
     * @param value value to store
     *
     * Should be thread safe when performed in the following order:
     *      putString(k, v); getString(k) [reader thread];
     */
    void putString(String key, String value);
}
