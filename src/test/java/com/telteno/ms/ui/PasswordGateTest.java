package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telteno.ms.Screens;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The block screen's password gate, as the exploitation blocker opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasswordGateTest {

    private static PasswordVerificationActivity open(Application app) throws Exception {
        Intent intent = new Intent(app, PasswordVerificationActivity.class)
                .putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", true);
        PasswordVerificationActivity gate = Robolectric.buildActivity(PasswordVerificationActivity.class, intent).setup().get();
        Screens.settle();
        return gate;
    }

    private static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theGateTakesTheCodeAfterWrongOnesAndFailsAtTheThirdWrongOne() throws Exception {
        Application app = PcSeed.enable();
        PasswordVerificationActivity gate = open(app);
        Screens.save(gate, "pc-password-gate");
        int before = shadowOf(app).getBroadcastIntents().size();
        PcSeed.enterInDialog("1111");
        PcSeed.enterInDialog("2222");
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
        PcSeed.enterInDialog(PcSeed.CODE);
        Intent result = lastBroadcast(app);
        assertEquals("telteno.CustomBroadcastIntent.password_verification_success", result.getAction());
        assertTrue(result.getBooleanExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false));
        assertTrue(gate.isFinishing());

        // the third wrong code ends with the failure, without a fourth prompt
        gate = open(app);
        PcSeed.enterInDialog("1111");
        PcSeed.enterInDialog("2222");
        PcSeed.enterInDialog("3333");
        assertEquals("telteno.CustomBroadcastIntent.password_verification_fail", lastBroadcast(app).getAction());
        assertTrue(gate.isFinishing());
    }
}
