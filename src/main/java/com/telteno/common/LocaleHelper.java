/*
 * Builds a language[-COUNTRY][-variant] tag from the activity's configuration locale. Each part is
 * validated by its own helper and dropped if it fails, e.g. "de", "CH" and a bad variant give
 * "de-CH". The result falls back to "en-US" only when the language isn't 2 or 3 ASCII letters.
 */
package com.telteno.common;

import com.telteno.ms.ui.SafeloginActivity;

import java.util.Locale;

public final class LocaleHelper {

    public static String getLocaleTag(SafeloginActivity ui) {
        StringBuffer localeTag = new StringBuffer();
        Locale locale = ui.getResources().getConfiguration().locale;
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);

        if (!(language == null ) && !(language.isEmpty()) && isAlphaWithMaxLength(language, 3)) {
            localeTag.append(language);

            String country = locale.getCountry().toUpperCase(Locale.ROOT);

            // The country must be two letters or exactly three digits, e.g. "US" or "419". Any
            // other country is dropped, but the language is kept.
            if ((country != null ) && !(country.isEmpty()) && (isAlphaWithMaxLength(country, 2) || (isDigitCode(country)))) {
                localeTag.append("-").append(country);
            }

            String variant = normalizeVariant(locale.getVariant());

            if (variant != null && !variant.isEmpty()) {
                localeTag.append("-").append(variant);
            }

            return localeTag.toString();
        }

        /*
         * Default value: "en-US"
         */
        return "en-US";
    }

    /**
     * True only for 2 to maxlength ASCII letters, so a maxlength of 2 means exactly two letters.
     */
    private static boolean isAlphaWithMaxLength(String s, int maxlength) {
        int length = s.length();

        if (length >= 2 && length <= maxlength)
        {
            for (int i = 0; i < length; i++)
            {
                char ch = s.charAt(i);

                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private static boolean isDigitCode(String s) {
        int length = s.length();
        if (length != 3)
            return false;

        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            if (!(ch >= '0' && ch <= '9'))
                return false;
        }
        return true;
    }

    /**
     * Returns the variant with '-' turned into '_' when every field is alphanumeric and is either
     * 5 to 8 characters long or 4 characters starting with a digit. Otherwise it returns "". For
     * example, "POSIX-1901" becomes "POSIX_1901", while "ab" gives "".
     */
    private static String normalizeVariant(String variant) {
        if (variant == null || variant.isEmpty())
            return "";

        /*
         *  Normalize 'variant' separators from "-" to "_"
         */
        variant = variant.replace('-', '_');

        String[] fields = variant.split("_");

        for (String field: fields) {
            if ((field.length() < 5) || (field.length() > 8)) {
                if(field.length() != 4) {
                    return "";
                }
                char ch = field.charAt(0);

                if (!(ch >= '0' && ch <= '9')) {
                    return "";
                }
            }
            if (!isAlphanumeric(field)) {
                return "";
            }
    	}

        return variant;
    }

    /**
     * An empty string would pass, but normalizeVariant rejects empty fields before calling this.
     */
    private static boolean isAlphanumeric(String s) {
        int length = s.length();

        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);

            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))) {
                return false;
            }
        }
        return true;
    }
}
