package com.telteno.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Password handling class for hashing passwords to be saved and comparing passwords against hashed passwords.
 */
public class PasswordUtility {
    
    /**
     * Compares the given plain-text password to the given hashed password.
     * @param hashedPassword Given hashed password.
     * @param plainPassword Plain text password.
     * @return True if match, else false.
     */
    public static boolean verifyPassword(String hashedPassword, String plainPassword){
        // verify input
        if(hashedPassword == null || plainPassword == null){
            return false;
        }
        
        // verify salt length (16 bytes in hex = 32 characters )
        if( 32 != hashedPassword.indexOf(":") ) { 
            return false;
        }
        
        // get salt
        byte[] salt=new byte[hashedPassword.substring(0, 32).length()/2];
        if( 0 != (hashedPassword.substring(0, 32).length() % 2) ) {
            salt = new byte[0];
        }
        else {
            for( int i=0; i<hashedPassword.substring(0, 32).length(); i+=2)
            {
                byte b = Integer.decode("#"+hashedPassword.substring(0, 32).substring(i,i+2)).byteValue();
                salt[i/2] = b;
            }
        }
        
        // compare the hash:
        byte[] hash = digestWithSalt( salt,  plainPassword  );
        String calculatedHash = bytesToHex( hash );
        
        String storedHash = hashedPassword.substring(hashedPassword.indexOf(":")+1);
        
        if(storedHash.equals(calculatedHash)) {
            return true;
        }
        else { 
            return false;
        }
    }
    
    /**
     * Calculates a hash of the given password.
     * @param plainPassword Given password.
     * @return Calculated hash.
     */
    public static String hashPassword(String plainPassword) {
        
        byte[] random = SecureRandom.getSeed(16);
        byte[] hash = digestWithSalt( random, plainPassword );

        String hexSalt    = bytesToHex( random );
        String hexHash    = bytesToHex( hash );
        return hexSalt+":"+hexHash;
    }

    /**
     * Converts the given byte array to hexadecimal string.
     * @param b byte array hash/salt
     * @return String representing hex values.
     */
    private static String bytesToHex(byte[] b) {
        StringBuffer hex = new StringBuffer();    
        int i=0, linelen = b.length;
        for( ; i<linelen; ++i ) {
            hex.append( String.format("%02x", b[i]) );
        }
        return hex.toString();
    }
    
    private static byte[] digestWithSalt( byte[] salt, String plainTextPassword ) {
        byte[] passCopy = plainTextPassword.getBytes();
        byte[] data     = new byte[salt.length+passCopy.length];

        // insert salt
        System.arraycopy(salt,0,data,0,salt.length);
        // append password after salt
        System.arraycopy(passCopy,0,data,salt.length,passCopy.length);

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }

        return md.digest(data);
    }
}
