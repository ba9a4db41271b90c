package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.Chain;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.servers.LicenceServerStandIn;
import com.telteno.updater.UpdaterResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A well-formed subscription code typed on the activation screen goes through UpdateHelperActivity
 * to the licence server; the stand-in refuses it and the screen shows the program's message for
 * that answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationRefusedTest {

    /** A code whose check bits hold, found by trying the last three symbols. */
    static String wellFormedCode() {
        String alphabet = "0123456789ABCDEFGHJKLMPRSTUVWXYZ";
        for (char a : alphabet.toCharArray())
            for (char b : alphabet.toCharArray())
                for (char c : alphabet.toCharArray())
                    if (SubscriptionNumber.isValid("7K3M9P2R4" + a + b + c))
                        return "7K3M9P2R4" + a + b + c;
        return null;
    }

    /** Types the code, taps Activate and hands the activation's result back to the screen. */
    static FragmentActivity activate(Chain chain, String code) throws Exception {
        FragmentActivity welcome = (FragmentActivity) chain.current;
        View dialog = chain.dialogView("wsa.activate_with_code");
        ((EditText) dialog.findViewById(R.id.activation_code_input)).setText(code);
        View activate = dialog.findViewById(R.id.activate_button);
        assertTrue(activate.isEnabled());
        activate.performClick();
        chain.next();
        assertEquals(UpdateHelperActivity.class, chain.current.getClass());
        for (int i = 0; i < 100 && !chain.current.isFinishing(); i++) {
            Screens.settle();
        }
        assertTrue(chain.current.isFinishing());
        chain.returnResultTo(welcome);
        return welcome;
    }

    @Test
    public void wellFormedCodeIsRefusedByTheLicenceServerAndTheRefusalShown() throws Exception {
        try (LicenceServerStandIn licenceServer = new LicenceServerStandIn()) {
            licenceServer.trustInThisJvm();
            Chain chain = Chain.toActivationScreen("activation");
            String code = wellFormedCode();
            FragmentActivity welcome = activate(chain, code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8));
            assertTrue(licenceServer.requests.size() > 0);
            assertTrue(Screens.texts(welcome).contains(UpdaterResult.getErrorMessage(-23, welcome)));
            Screens.save(welcome, "activation-refused");
        }
    }
}
