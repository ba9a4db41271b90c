/*
 * Splits an SMS of the form #COMMAND#password or #COMMAND#password#argument into an upper-cased
 * command, a password and an optional argument, and checks the password with FSMSPasswordUtility.
 * The command stays null when the text is null, empty or does not start with '#', or when no
 * second '#' follows at least one character. A trailing part with no further '#' or an empty
 * argument also leaves the command null.
 */
package com.telteno.antitheft;

import com.telteno.ms.settings.FSMSPasswordUtility;

import java.util.Locale;

public final class UserSmsParser
{
    private final String logTag = "UserSmsParser";

    final String         command;
    String               argument = null;
    boolean              passwordValid = false;
    String               password = null;

    public UserSmsParser(String smsText)
    {
        // Parse command
        String cmd = null;
        if (smsText != null)
        {
            String string = smsText.trim();
            if (string.length() == 0)
            {
                cmd = null;
            }
            else if (string.charAt(0) != '#')
            {
                cmd = null;
            }
            else
            {
                // pos is the index of the second '#' within the text after the first character, so
                // 0 means "##" with an empty command.
                int pos = string.substring(1).indexOf('#');
                if (pos <= 0)
                {
                    cmd = null;
                }
                else
                {
                    // The command keeps both '#' characters: for "#LOCK#1234", pos is 4, cmd is
                    // "#LOCK#" and pos becomes 6, the start of the password.
                    cmd = string.substring(0, pos + 2).toUpperCase(Locale.US);
                    pos += 2;

                    // Now try to match a password string

                    password = string.substring(pos);

                    // First treats everything after the command as the password.
                    passwordValid = FSMSPasswordUtility.verifyPassword(password);

                    if (!passwordValid )
                    {
                        // If that fails, the rest is split at its last '#': for "#ALARM#1234#3"
                        // the rest is "1234#3", lastPos is 4, the password is "1234" and the
                        // argument is "3".
                        int lastPos = string.substring(pos).lastIndexOf('#');
                        if (lastPos < 0)
                        {
                            cmd = null;
                            password = null;
                        }
                        else
                        {
                            password = string.substring(pos, lastPos + pos);

                            passwordValid = FSMSPasswordUtility.verifyPassword(password);

                            argument = string.substring(lastPos + pos + 1);
                            // A trailing '#' with nothing after it invalidates the whole message.
                            if (argument == null || argument.length() == 0)
                            {
                                argument = null;
                                password = null;
                                passwordValid = false;
                                cmd = null;
                            }
                        }
                    }
                }
            }
        }
        command = cmd;
    }
}
