package com.telteno.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telteno.core.RuntimeEngine;

public class GcmDelegate {

    private final String tag = "GcmDelegate";
    private final String fromKey = "from";
    private final String messageKey = "message_to_user";

    // Builds a dump of the received extras.
    public static void dumpExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("gcm intent received, key-value content:\n");
        for (String key : extras.keySet()) {
            builder.append(key).append(": ").append(extras.get(key)).append('\n');
        }
    }

    /**
     * Handles a push message only when a "from" extra matches the configured sender id and a
     * message_to_user extra is present; any missing piece ends the call silently. A command text
     * (update check, anti-theft command) goes to the SMS handlers as text arriving over IP; any
     * other text is shown to the user.
     */
    public static void handleMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (!intent.hasExtra("from")) {
            return;
        }
        String str = extras.getString("from");
        String str2 = GcmHelper.getSenderId(context);
        // Messages from any other sender are dropped.
        if (!str.equals(str2)) {
            return;
        }
        if (!intent.hasExtra("message_to_user")) {
            return;
        }
        str = extras.getString("message_to_user");
        if (!RuntimeEngine.getInstance().getSmsDispatcher().dispatchSmsText(str)) {
            RuntimeEngine.getInstance().getUserNotifier().showMessage(str);
        }
    }

}
