/*
 * Base classes for settings received remotely and written into the local ApplicationSettings. Each
 * item holds one or more ApplicationSettings keys, first parses a remote string into a typed value
 * with parseValue, then writes that value to every key through an apply method. String,
 * bounded-integer and e-mail variants each check the input differently and set value to null when
 * it is rejected.
 */
package com.telteno.ms.settings;

import com.telteno.common.Utility;
import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

/**
 * Base class for newworks updated Application settings to be applied to local ApplicationSettings
 */
public abstract class RemoteAppSettingItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {
    /**
     * Every key in this array gets the same remote value, so one remote setting can update several
     * local settings.
     */
    protected final ApplicationSettings.Key[] keys;

    public RemoteAppSettingItem(final ApplicationSettings.Key... keys) {
        super();
        this.keys = keys;
    }

    /**
     * @return True if this setting item applied the setting to the local ApplicationSettings
     */
    public boolean applyBooleanSetting() {
        // Both a null keys array and an empty one mean nothing can be applied. This returns true
        // if any setBoolean call returned true, and false when flag is null.
        if(keys == null || keys.length == 0) {
            return false;
        }
        ApplicationSettings as = ApplicationSettings.getInstance();
        boolean emailChanged = false;
        if(flag != null) {
            for (ApplicationSettings.Key key : keys) {
                emailChanged |= as.setBoolean(key, flag.booleanValue());
            }
        }
        return emailChanged;
    }

    /**
     * Base class for String settings
     */
    public static class RemoteAppSettingStringItem extends RemoteAppSettingItem<String> {
        public RemoteAppSettingStringItem(ApplicationSettings.Key key) {
            super(key);
        }

        @Override
        protected boolean parseValue(final String valueString) {
            // Both null and empty input are rejected, and value is cleared so that a stale value
            // is never applied.
            if (valueString == null || valueString.length() == 0) {
                value = null;
                return false;
            }
            value = valueString;
            return true;
        }
    }

    /**
     * Base class for Integer settings
     */
    public static class RemoteAppSettingIntegerItem extends RemoteAppSettingItem<Integer> {
        private final int minValue;
        private final int maxValue;

        public RemoteAppSettingIntegerItem(final int minValue, final int maxValue, final ApplicationSettings.Key... keys) {
            super(keys);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        protected final boolean parseValue(final String valueString) {
            // value is cleared first, so every failed path leaves it null. For example, with a
            // range of 1 to 10, "7" gives 7 and true, while "15" and "abc" both give null and
            // false.
            value = null;
            if (valueString != null && valueString.length() > 0) {
                try {
                    value = Integer.parseInt(valueString);
                    if (value >= minValue && value <= maxValue) {
                        return true;
                    }
                    value = null;
                } catch (final NumberFormatException e) {
                }
            }
            return false;
        }

        /**
         * @return True if this setting item applied the setting to the local ApplicationSettings
         */
        public boolean applyIntegerSetting() {
            // A key is overwritten only when its current value is non-null and differs from the
            // parsed value. For example, a current value of 5 and a parsed value of 5 makes no
            // setInteger call and returns false, and a key with no current value is skipped.
            if(keys == null || keys.length == 0) {
                return false;
            }
            ApplicationSettings as = ApplicationSettings.getInstance();
            boolean settingChanged = false;
            if(value != null) {
                for (ApplicationSettings.Key key : keys) {
                    Integer valueFromAs = as.getInteger(key);
                    if(valueFromAs != null && valueFromAs.intValue() != value.intValue()) {
                        settingChanged |= as.setInteger(key, value.intValue());
                    }
                }
            }
            return settingChanged;
        }
    }

    public static class EmailAddressItem extends RemoteAppSettingStringItem {
        /**
         * Inputs longer than 120 characters are rejected before the e-mail format check runs.
         */
        private final int maxLength = 120;

        public EmailAddressItem() {
            super(ApplicationSettings.Key.EMAIL_ADDRESS);
        }

        @Override
        protected final boolean parseValue(final String valueString) {
            if (valueString == null || valueString.length() > maxLength) {
                value = null;
                return false;
            } else  if ("null".equals(valueString) || Utility.isValidEmail(valueString)) {
                value = valueString;
                return true;
            } else {
                value = null;
                return false;
            }
        }
    }
}
