// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: a plain push
// stand-in that hands out a device-local registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFERENCES = "com.google.android.gms.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String registrationId = "stand-in-" + UUID.randomUUID();
        prefs.edit().putString(PROPERTY_REG_ID, registrationId).commit();
        return registrationId;
    }

    public void unregister() throws IOException {
        prefs.edit().remove(PROPERTY_REG_ID).commit();
    }

    /** @return the message_type extra, "gcm" for a plain message */
    public String getMessageType(android.content.Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
