/*
 * Remote setting items that parse an incoming string and write the result into the anti-theft
 * settings. The base item keeps the settings keys it targets and writes the inherited flag as a
 * boolean to each of them in applyKeys. ATEnabledItem parses an integer for the remote anti-theft
 * enable key. TrustedNumberItem checks a phone number and stores or clears it under the SMS alert
 * number key. Callers parse first and then apply, because the apply methods read what parsing left
 * behind.
 */
package com.telteno.antitheft;

import android.telephony.PhoneNumberUtils;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

public class ATRemoteSettingItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {

    protected final AntiTheftSettings.Key[] keys;

    ATRemoteSettingItem(AntiTheftSettings.Key... keys) {
        this.keys = keys;
    }

    @Override
    protected boolean parseValue(String str) {
        // The base item rejects every input, so only subclasses that override this can accept a
        // value.
        return false;
    }

    public final boolean applyKeys() {
        if (keys != null && keys.length != 0) {
            AntiTheftSettings settings = AntiTheft.getInstance().getSettings();

            boolean changed;
            changed = false;
            if (flag != null) {

                for (AntiTheftSettings.Key key : keys) {
                    // Once any key reports a change, changed stays true, and the loop still writes
                    // every key instead of stopping early; with three keys where only the second
                    // changes, the result is true.
                    changed = settings.setBoolean(key, flag.booleanValue()) ? true : changed;
                }
            }
            // A null flag writes nothing and returns false.
            return changed;
        }
        return false;
    }

    public static class ATEnabledItem extends ATRemoteSettingItem<Integer> {

        @Override
        protected final boolean parseValue(String str) {
            value = FeatureRemoteSettingHandler.parseInteger(str);
            // A null from parseInteger means the text was not a number, so parsing fails.
            return value != null;
        }

        public ATEnabledItem() {
            super(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT);
        }
    }

    public static class TrustedNumberItem extends ATRemoteSettingItem<String> {

        private final String defaultNumber;
        private final int maxLength;

        @Override
        protected final boolean parseValue(String str) {
            // Accepts non-empty text of at most 32 characters that PhoneNumberUtils treats as a
            // global number; any rejection resets value to null, so a later applyNumber writes
            // nothing.
            if (str != null && str.length() != 0 && str.length() <= maxLength &&
                    PhoneNumberUtils.isGlobalPhoneNumber(str)) {
                value = str;
                return true;
            } else {
                value = null;
                return false;

            }
        }

        public final boolean applyNumber() {
            // Only an item with exactly one key can store a number.
            if (keys != null && keys.length == 1) {
                AntiTheftSettings settings = AntiTheft.getInstance().getSettings();

                boolean changed = false;
                String old = settings.getString(keys[0]);

                if (value != null) {
                    // "0" clears the stored number
                    if ("0".equals(value)) {
                        if (old != null)
                            changed = settings.setString(keys[0], null);
                    } else {
                        // PhoneNumberUtils.compare treats numbers that differ only in formatting
                        // as equal, so an equivalent number is not rewritten and changed stays
                        // false.
                        if (!PhoneNumberUtils.compare(old, value))
                            changed = settings.setString(keys[0], value);
                    }
                }

                return changed;
            }
            return false;
        }

        public TrustedNumberItem() {
            super(AntiTheftSettings.Key.SMS_ALERT_NUMBER);
            defaultNumber = "0";
            maxLength = 32;
        }
    }
}
