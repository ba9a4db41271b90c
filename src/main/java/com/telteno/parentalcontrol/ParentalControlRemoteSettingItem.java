package com.telteno.parentalcontrol;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

public class ParentalControlRemoteSettingItem extends FeatureRemoteSettingHandler.RemoteSettingItem<Integer> {

    public ParentalControlSettings.Key[] keys;

    public ParentalControlRemoteSettingItem(ParentalControlSettings.Key... keys) {
        // Stores the varargs array itself. Passing no keys gives an empty array, not null.
        this.keys = keys;
    }

    @Override
    protected final boolean parseValue(String value) {
        this.value = FeatureRemoteSettingHandler.parseInteger(value);
        
        // When parseInteger gives null, value is overwritten with null and false is
        // returned.
        return this.value != null;
    }
}
