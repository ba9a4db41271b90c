package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.Chain;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.servers.LicenceServerStandIn;
import com.telteno.updater.UpdaterResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A subscription code typed on the activation screen: a well-formed one goes to the licence
 * server (the stand-in refuses it) and the refusal is shown; a malformed one gets the program's
 * own validation message and is never sent; an empty or short one cannot be sent at all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationTest {
    private LicenceServerStandIn licenceServer;
    private Chain chain;
    private View codeDialog;

    @Before
    public void toActivationScreen() throws Exception {
        licenceServer = new LicenceServerStandIn();
        licenceServer.trustInThisJvm();
        chain = Chain.fromLauncher("activation");
        chain.current.findViewById(R.id.eula_accept_button).performClick();
        chain.next();
        Fragment dialog = ((FragmentActivity) chain.current).getSupportFragmentManager()
                .findFragmentByTag("wsa.activate_with_code");
        codeDialog = dialog.getView();
    }

    @After
    public void stopServer() {
        licenceServer.close();
    }

    /** A code whose check bits hold, found by trying the last three symbols. */
    private static String wellFormedCode() {
        String alphabet = "0123456789ABCDEFGHJKLMPRSTUVWXYZ";
        for (char a : alphabet.toCharArray())
            for (char b : alphabet.toCharArray())
                for (char c : alphabet.toCharArray())
                    if (SubscriptionNumber.isValid("7K3M9P2R4" + a + b + c))
                        return "7K3M9P2R4" + a + b + c;
        return null;
    }

    /** Types the code, taps Activate and lets the activation run to its result on this screen. */
    private FragmentActivity activate(String code) throws Exception {
        FragmentActivity welcome = (FragmentActivity) chain.current;
        ((EditText) codeDialog.findViewById(R.id.activation_code_input)).setText(code);
        View activate = codeDialog.findViewById(R.id.activate_button);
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
        String code = wellFormedCode();
        FragmentActivity welcome = activate(code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8));
        assertFalse(licenceServer.requests.isEmpty());
        assertTrue(Screens.texts(welcome).contains(UpdaterResult.getErrorMessage(-23, welcome)));
        Screens.save(welcome, "activation-refused");
    }

    @Test
    public void malformedCodeGetsTheValidationMessageAndNoRequest() throws Exception {
        assertFalse(SubscriptionNumber.isValid("ABCDEFGHJKLM"));
        FragmentActivity welcome = activate("ABCD-EFGH-JKLM");
        assertTrue(licenceServer.requests.isEmpty());
        assertTrue(Screens.texts(welcome).contains(UpdaterResult.getErrorMessage(-19, welcome)));
    }

    @Test
    public void emptyOrShortCodeCannotBeSent() throws Exception {
        View activate = codeDialog.findViewById(R.id.activate_button);
        assertFalse(activate.isEnabled());
        ((EditText) codeDialog.findViewById(R.id.activation_code_input)).setText("ABCD-EFGH");
        assertFalse(activate.isEnabled());
        assertTrue(licenceServer.requests.isEmpty());
    }
}
