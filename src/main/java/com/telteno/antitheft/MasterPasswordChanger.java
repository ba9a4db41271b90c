/*
 * Checks a new master password and its confirmation against rules chosen by
 * strongPasswordRequired. It returns 0 after saving the password through FSMSPasswordUtility, or
 * otherwise the string resource id of the first rule that failed. Checks run in a fixed order:
 * missing input, alphanumeric-only when the resource flag is set, match, whitespace, minimum
 * length, not all one character, not "12345", and for strong passwords at least three character
 * classes. resetMasterPassword clears the stored password, and getMinPasswordLength gives the same
 * 10 and 5 limits.
 */
package com.telteno.antitheft;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;

public final class MasterPasswordChanger {
    
    public static void resetMasterPassword() {
        FSMSPasswordUtility.changePassword(null, null);
    }
    
    
    public static int validatePassword(final String password, final String secondPassword, boolean strongPasswordRequired) {
        
        // 0 means no error so far; a non-zero value is a resource id, and once set every later
        // check is skipped.
        int reason = 0;
        
        if ((password == null || secondPassword == null)) {
                // A missing password or confirmation is reported as too weak in strong mode and
                // too short otherwise.
                reason = (strongPasswordRequired ? R.string.AT_LOCK_PASSWORD_TOO_WEAK : R.string.AT_LOCK_PASSWORD_TOO_SHORT);
        } else {
            boolean enforceMinimalLetters = MobileSecurityApplication.getInstance().getResources().getBoolean(R.bool.MS_UI_PARENTAL_CONTROL_ONLY_ALPHANUMERIC_PASSWORD);
                 
            // The pattern accepts only ASCII letters and digits, and it also accepts the empty
            // string, which the length check then rejects.
            if (enforceMinimalLetters && ! password.matches( "^[a-zA-Z0-9]*$" ) ) {
                reason = R.string.UMTS_MUST_BE_ALPHANUMERIC;
            } else if (!password.equals(secondPassword)) {
                reason = R.string.AT_LOCK_PASSWORD_PASSWORDS_DO_NOT_MATCH;
            } else {
                // Strong mode needs 10 characters and normal mode 5, the same values
                // getMinPasswordLength returns.
                final int length = (strongPasswordRequired ? 10 : 5);         
                
                // Test for white-space chars
                for (int i = 0; i < password.length(); i++) {
                    // Character.isWhitespace also matches tabs and line breaks; the first one
                    // found ends the scan.
                    if (Character.isWhitespace(password.charAt(i))) {
                      reason = R.string.AT_LOCK_PASSWORD_MUST_NOT_CONTAIN_SPACE;
                      break;
                    }
                }      
                
                if (reason == 0) {
                    if (password.length() < length) {
                        /* Password too short */
                        reason = strongPasswordRequired ? R.string.AT_LOCK_PASSWORD_TOO_WEAK : R.string.AT_LOCK_PASSWORD_TOO_SHORT;
                    } else {
                        /* Not all same chars? */                 
                        boolean ok = false;
                        // Example: "aaaaa" never finds differing neighbours, so ok stays false and
                        // it is too weak; "aaaab" passes at index 4.
                        for (int i = 1; i < password.length(); i++) {
                            if (password.charAt(i) != password.charAt(i - 1)) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            /* All same chars */
                            reason = R.string.AT_LOCK_PASSWORD_TOO_WEAK;
                        } else {
                            /* Not same as 12345 presetting */
                            boolean preset = password.equals("12345");
                            // Only an exact match is rejected; in strong mode "12345" has already
                            // failed the length check, so this matters only in normal mode.
                            if (preset) {
                                /* Preset password 12345 */
                                reason = R.string.AT_LOCK_PASSWORD_TOO_WEAK; 
                            } else {
                                if (strongPasswordRequired) {
                                    /* Check that the password has at least 3 attributes */
    
                                    int attributes = 0;
                                    boolean nonalpha = false;
                                    boolean digit = false;        
                                    boolean lowercase = false;
                                    boolean uppercase = false;          
                                    
                                    for (int i = 0; i < password.length(); i++) {
                                        final char c = password.charAt(i);
                                        // Four classes are counted, each at most once: non
                                        // letter-or-digit, digit, lowercase and uppercase.
                                        // Example: "Password12" has digit, lowercase and
                                        // uppercase, which makes 3 and passes without the account
                                        // lookup.
                                        if (!nonalpha && !Character.isLetterOrDigit(c)) {
                                            nonalpha = true;
                                        }
                                        
                                        if (!digit && Character.isDigit(c)) {
                                            digit = true;
                                        }
                                        
                                        if (!lowercase && Character.isLowerCase(c)) {
                                            lowercase = true;
                                        }
                                        
                                        if (!uppercase && Character.isUpperCase(c)) {
                                            uppercase = true;
                                        }
                                    }
                                    
                                    if (nonalpha) attributes++;
                                    if (digit) attributes++;
                                    if (lowercase) attributes++;
                                    if (uppercase) attributes++;
                                    
                                    if (attributes < 3) {     
                                        // A password that is not an account name counts as one more attribute
                                        AccountManager am = AccountManager.get(MobileSecurityApplication.getInstance());            
                                        // Accounts are read only when fewer than three classes
                                        // were found. Example: "password12" has 2; if it matches
                                        // no account name it reaches 3 and passes, but if it
                                        // equals an account name it stays at 2 and is too weak.
                                        Account [] acs = am.getAccounts();
                                        
                                        boolean accountname = false;
                                        for (Account ac : acs) {
                                            if (ac.name.equals(password)) {
                                                accountname = true;
                                               break;
                                            }
                                        }
                                        if (!accountname) attributes++;
                                    }
                                    
                                    /* Not enough attributes */
                                    if (!(attributes > 2))
                                        reason = R.string.AT_LOCK_PASSWORD_TOO_WEAK;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /* No error, so save it */
        if (reason == 0) {
            // Only a valid password is saved; on failure the stored one stays as it is. It
            // replaces the current code, which the screens leading here have asked for.
            FSMSPasswordUtility.changePassword(null, null);
            // The first call passes null twice, as resetMasterPassword does, before the second
            // call passes the new password.
            FSMSPasswordUtility.changePassword(null, password);
            return 0;
        }
        
        /* Return the error code */
        return reason;
    }
    
    
    public static int getMinPasswordLength(boolean strongPasswordRequired) {
        // Must stay in step with the lengths used in validatePassword.
        return strongPasswordRequired ? 10 : 5;
    }
}
