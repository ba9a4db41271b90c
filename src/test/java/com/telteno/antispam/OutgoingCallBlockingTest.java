package com.telteno.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A call dialled to a blocked number is cancelled, the user told and the call logged. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallBlockingTest {
    @Test
    public void callToBlockedNumberIsCancelledAndLogged() throws Exception {
        Application app = CallBlockerOn.start();

        assertNull(dial(app, "0401234567"));
        assertEquals(CallBlockerOn.BLOCKED + "|Pest|0", CallBlockerOn.newestCall(app));
        assertEquals(app.getString(R.string.msg_outgoing_call_blocked), ShadowToast.getTextOfLatestToast());

        assertEquals("0407654321", dial(app, "0407654321"));
    }

    /** Sends NEW_OUTGOING_CALL as the phone does; returns the number the call goes on with. */
    private static String dial(Application app, String number) throws Exception {
        final String[] dialled = new String[1];
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        Screens.settle();
        return dialled[0];
    }
}
