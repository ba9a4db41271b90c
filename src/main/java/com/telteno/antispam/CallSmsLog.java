package com.telteno.antispam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashSet;

/**
 * Writers for the sms_log and call_log tables through the content provider.
 */
public final class CallSmsLog {
    // Table store logs about sms
    public static final class Sms implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.telteno.ms.connect.antispam.antispamprovider/"
                + "sms_log");

        public static final HashSet<String> requiredColumns = new HashSet<String>() {
            {
                add("c0");
                add("c1");
            }
        };

        /**
         * Copies only c0 and c1 from values and sets c2 to the current time in milliseconds.
         * values must not be null.
         */
        public static final void logSms(Context context, ContentValues values) {
            // this is the content resolver for the framework
            ContentResolver resolver = context.getContentResolver(); 
            ContentValues cv = new ContentValues();
            // Save the sms info with the current time
            cv.put("c0", values.getAsString("c0"));
            cv.put("c1", values.getAsString("c1"));
            cv.put("c2", System.currentTimeMillis());
            resolver.insert(contentUri, cv);         
        }       
    }

    // Table store logs about call
    public static final class Call implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.telteno.ms.connect.antispam.antispamprovider/"
                + "call_log");

        public static final HashSet<String> requiredColumns = new HashSet<String>() {
            {
                add("c0");
                add("c1");
            }
        };

        /**
         * Same as logSms, but also stores type in c3. Callers pass 1 for a blocked incoming call
         * and 0 for a blocked outgoing call.
         */
        public static final void logCall(Context context, ContentValues values, int type) {
            // this is the content resolver for the framework
            ContentResolver resolver = context.getContentResolver(); 
            ContentValues cv = new ContentValues();
            // Save the call info with the current time and the call type
            cv.put("c0", values.getAsString("c0"));
            cv.put("c1", values.getAsString("c1"));
            cv.put("c2", System.currentTimeMillis());
            cv.put("c3", type);
            resolver.insert(contentUri, cv);         
        }               
    }
}
