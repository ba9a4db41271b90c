package com.telteno.common;

import java.util.ArrayList;
import java.util.Locale;

public class MacAddressFilter {

    ArrayList<String> rules = new ArrayList<String>();

    /**
     * Constructor for MacAddressFilter
     * @param rulesArray comma separated filter rules to be used as whitelist, format:
     * XX:XX:XX:XX:XX:XX~XX:XX:XX:XX:XX:XX
     * Each address needs a separator between octets, any of [-:.]
     */
    public MacAddressFilter(String rulesArray) {
        // Each rule must be exactly 35 chars: two 17-char addresses joined by "~", e.g.
        // "00:11:22:33:44:55~00:11:22:33:44:FF". An empty string yields one empty rule and throws.
        for (String rstr : rulesArray.split(",")) {
            if (rstr.length() != 35) {
                throw new IllegalArgumentException("Invalid MAC filter rule format: " + rstr);
            }
            String[] addresses = rstr.split("~");
            if (addresses.length != 2) {
                throw new IllegalArgumentException("Invalid Mac range string format: " + rstr);
            }

            // 17 chars with 12 hex digits leaves room for exactly 5 separators, so each octet pair
            // must be separated.
            if (addresses[0].length() != 17 || addresses[1].length() != 17 || // CHECKSTYLE IGNORE MagicNumber
                !addresses[0].matches("([\\da-fA-F]{2}[-:\\.]{0,1}){5}[\\da-fA-F]{2}" ) || // CHECKSTYLE IGNORE MagicNumber
                !addresses[1].matches("([\\da-fA-F]{2}[-:\\.]{0,1}){5}[\\da-fA-F]{2}" )) { // CHECKSTYLE IGNORE MagicNumber
                throw new IllegalArgumentException("Invalid Mac string format: " + rstr);
            }
            
            rules.add(rstr);
        }
    }

    /**
     * Is a <= b.  Parsed arrays must be of equal length.
     */
    static boolean isNotGreater(int[] a, int[] b) {
        // Compares octet by octet from the first, so the first difference decides. Equal addresses
        // count as not greater. Arrays shorter than 6 throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 6 ; i++) { // CHECKSTYLE IGNORE MagicNumber
            if (a[i] < b[i]) {
                return true;
            } else if (a[i] > b[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Parse MAC address
     * @param mac a MAC address as a string
     * @return an array of 6 octets of the parsed address
     */
    public static int[] parseMac(String mac) {
        if (mac == null) {
            throw new IllegalArgumentException("Invalid mac string format: " + mac);
        }

        // make sure we only have the possibly valid hex octets left, rest is removed
        String hex = mac.replaceAll("[^0123456789ABCDEFabcdef]", "").toUpperCase(Locale.US);

        // Only exactly 12 hex digits pass. Since separators are already stripped, any or no
        // separator is accepted, e.g. "00-11-22-33-44-55" and "001122334455" parse alike.
        if (hex.length() != 12 || // CHECKSTYLE IGNORE MagicNumber
                !hex.matches("([\\da-fA-F]{2}[-:\\.]{0,1}){5}[\\da-fA-F]{2}" )) { // CHECKSTYLE IGNORE MagicNumber
            throw new IllegalArgumentException("Invalid mac string format: " + mac);
        }

        // split to two-char octets
        int[] ints = new int[6]; // CHECKSTYLE IGNORE MagicNumber

        for (int i = 0; i < 6; i++) { // CHECKSTYLE IGNORE MagicNumber
            String macOct = hex.substring(2 * i, 2 * i + 2); // CHECKSTYLE IGNORE MagicNumber
            // Each pair is read in base 16, giving 0-255, e.g. "aa:bb:cc:dd:ee:ff" gives
            // [170,187,204,221,238,255].
            ints[i] = Integer.parseInt(macOct, 16); // CHECKSTYLE IGNORE MagicNumber
        }
        return ints;
    }
}
