/*
 * Finds an admin command in an SMS body, checks it with an HMAC, and for three-part commands runs
 * the matching AdminFeature action. The keyword search picks the first keyword found in a fixed
 * order and takes the text from that keyword's last occurrence. The text is split on '#', and the
 * number of parts must equal minItems. A three-part command is checked against an HMAC of its
 * first two parts. A two-part command is checked against HMACs of the entries in commands. The
 * verified command is returned, or null.
 */
package com.telteno.antitheft;

import android.content.Context;

import com.telteno.common.Base64LikeCoder;
import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Locale;

public class AdminSmsParser {

    /**
     * These are the only names a two-part message can verify against; each is compared by its
     * HMAC.
     */
    private static final String[] commands = {
            "cmd_update"
    };

    public AdminSmsParser() {
    }

    public static String parseCommand(Context context, String body, int minItems) {
        String command;
        if (body == null)
            command = null;
        else {
            // Locale.US makes keyword matching independent of the device locale; the index found
            // in the uppercase copy is used to cut the original body, so the command keeps its
            // original case.
            final String uppercaseBody = body.toUpperCase(Locale.US);
            // The checks run in a fixed priority order, so a body containing both LOCK# and WIPE#
            // is treated as a lock.
            if (uppercaseBody.contains("LOCK#")) {
                String substr = "LOCK#";
                command = body.substring(uppercaseBody.lastIndexOf(substr)).trim();
            } else if (uppercaseBody.contains("WIPE#")) {
                String substr = "WIPE#";
                command = body.substring(uppercaseBody.lastIndexOf(substr)).trim();
            } else if (uppercaseBody.contains("OPEN#")) {
                String substr = "OPEN#";
                command = body.substring(uppercaseBody.lastIndexOf(substr)).trim();
            } else if (uppercaseBody.contains("ALRM#")) {
                String substr = "ALRM#";
                command = body.substring(uppercaseBody.lastIndexOf(substr)).trim();
            } else if (uppercaseBody.contains("LOCA#")) {
                String substr = "LOCA#";
                command = body.substring(uppercaseBody.lastIndexOf(substr)).trim();
            } else if (uppercaseBody.contains("PUSH#")) {
                String substr = "PUSH#";
                command = body.substring(uppercaseBody.lastIndexOf(substr)).trim();
            } else
                command = null;
        }

        if (command == null)
            return null;

        final String[] items = command.split("#");
        // For example, "LOCK#admin1#abc" splits into 3 parts and continues only when minItems is
        // 3; split drops trailing empty strings, so "LOCK#admin1#" gives 2 parts.
        if (items.length != minItems)
            return null;

        String verifiedCode = null;
        if (items.length == 3) {
            // The separators consumed by split are put back, so the HMAC covers "CMD#ID#" exactly
            // as received, including letter case.
            final String toComputeHmac = items[0] + "#" + items[1] + "#";
            final String key = FsmsUpdateInformation.getInstance(context).getDownloadUrl();
            final String computedHmac = Base64LikeCoder.encode(
                    Hmac.computeHmac(Base64LikeCoder.decodeBytes(key), toComputeHmac.getBytes()));

            if (computedHmac.equals(items[2])) {
                final String cmd = items[0] + "#";
                final String id = items[1];
                // The third part, the HMAC that just matched, is what lock, wipe and alarm receive
                // as their password.
                final String pass = items[2];

                final AntiTheft as = AntiTheft.getInstance();
                if (cmd.equalsIgnoreCase("LOCK#"))
                    new AdminFeature(as.application).lock(id, pass);
                else if (cmd.equalsIgnoreCase("WIPE#"))
                    new AdminFeature(as.application).wipe(id, pass);
                else if (cmd.equalsIgnoreCase("OPEN#"))
                    new AdminFeature(as.application).reset(id);
                else if (cmd.equalsIgnoreCase("LOCA#"))
                    new AdminFeature(as.application).locate(id);
                else if (cmd.equalsIgnoreCase("ALRM#"))
                    new AdminFeature(as.application).soundAlarm(id, pass);
                else
                    return null;

                // The returned code keeps the case of the message, for example "Lock#"; a PUSH#
                // command with three parts returns null even when its HMAC matches.
                verifiedCode = cmd;
            }
        } else if (items.length == 2) {
            // The key is fetched and decoded again for each entry; the HMAC input is the command
            // name alone.
            for (String cmd : commands) {
                final String tmpHmac = Base64LikeCoder.encode(Hmac.computeHmac(
                        Base64LikeCoder.decodeBytes(FsmsUpdateInformation.getInstance(context).getDownloadUrl()), cmd.getBytes()));
                if (tmpHmac.equals(items[1])) {
                    verifiedCode = cmd;
                    break;
                }
            }
        }
        // Null when no HMAC matched or when the part count is neither 2 nor 3.
        return verifiedCode;
    }
}
