package com.telteno.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.cryptography.DataEncryptor;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.Serializable;

public class ObfuscatedSharedPref {
    
    private String preferenceName;
    private DataEncryptor encryptor;
    private MobileSecurityApplication application;
    
    private final static String CHECK_PLAIN_TEXT = "lkd986snb sha";
    
    public ObfuscatedSharedPref(DataEncryptor encryptor, MobileSecurityApplication application, String preferenceName) {
        this.encryptor = encryptor;
        this.application = application;
        this.preferenceName = preferenceName;
    }
       
    private synchronized boolean storeValue(String key, Serializable value) {
    	// null keys are not allowed
    	if (key == null) {
    		return false;
    	}
    	
    	// we don't want to allows keys with values that are used internally
    	if (CHECK_PLAIN_TEXT.equals(key)) {
    		return false;
    	}
    		 
        SharedPreferences prefs = application.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		String checkKeyEncrypted = encryptor.encrypt(CHECK_PLAIN_TEXT);
        String encryptedKey = encryptor.encrypt(key);
        // List of keys whose value is null.
        String listOfNulls = prefs.getString(checkKeyEncrypted, null);
		if (value == null) {
			// if a null value, then instead store the key in the list of keys with nulls
			if (listOfNulls == null || !listOfNulls.contains(encryptedKey)) {
				SharedPreferences.Editor edit = prefs.edit();
				// add to null list, remove from actual list.
				edit.putString(checkKeyEncrypted, encryptedKey + listOfNulls);
				edit.remove(encryptedKey);
				return edit.commit();
			}
			else {
				// it was already null, and since we don't store any actual value, nothing more to do.
				return true;
			}
		}
		else {
	        SharedPreferences.Editor edit = prefs.edit();
	        String valueString = value + key;
	        edit.putString(encryptedKey, encryptor.encrypt(valueString));
	        if (listOfNulls != null) {
	        	// this key was maybe null previously, so manage the null list
	        	edit.putString(checkKeyEncrypted, listOfNulls.replace(encryptedKey, ""));
	        }    
	        return edit.commit();
		}
    }
    
    private synchronized String loadValue(String key, String defaultValue) {
    	// null keys are not allowed, and will result in null
    	if (key == null) {
    		return null;
    	}
    	
    	// we don't want to allow consumers to access internal values (by their known key) or anything
    	if (CHECK_PLAIN_TEXT.equals(key)) {
    		return null;
    	}
    	
        SharedPreferences prefs = application.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		String checkKeyEncrypted = encryptor.encrypt(CHECK_PLAIN_TEXT);
        String encryptedKey = encryptor.encrypt(key);
        // Check the null list to see if we are not interested about this key
        String listOfNulls = prefs.getString(checkKeyEncrypted, null);
		if (listOfNulls != null && listOfNulls.contains(encryptedKey)) {
			return null;
		}
		
		String encrypted = prefs.getString(encryptedKey, null);
        
		if (encrypted == null) {
			return defaultValue;
		}
		String decrypted = encryptor.decrypt(encrypted);
		
		if (decrypted.endsWith(key)) {
			// remove the key from the decrypted, to give back the actual value
			int end = decrypted.length() - key.length();
			if (end >= 0) {
				return decrypted.substring(0, end);
			}
		}
		
		return decrypted;
    }
    
    public final synchronized boolean putString(String key, String value) {
        return storeValue(key, value);
    }
    
    public final synchronized String getString(String key) {
	    return loadValue(key, null);
	}
    
    public final synchronized boolean putBoolean(String key, Boolean value) {
        return storeValue(key, value);
    }
    
    public final synchronized Boolean getBoolean(String key, Boolean defaultValue) {
    	String defaultString = defaultValue == null ? null : defaultValue.toString();
        String value = loadValue(key, defaultString);
        if (value == null) {
        	return null;
        }
        else {	
        	return Boolean.valueOf(value);
        }
    }
}
