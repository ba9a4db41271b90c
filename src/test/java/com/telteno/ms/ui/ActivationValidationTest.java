package com.telteno.ms.ui;

import static org.junit.Assert.assertFalse;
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
 * An empty or short code cannot be sent; a code of the right form whose check bits fail gets the
 * program's own validation message. Neither reaches the licence server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationValidationTest {

    @Test
    public void malformedCodesGetTheValidationAndNoRequest() throws Exception {
        try (LicenceServerStandIn licenceServer = new LicenceServerStandIn()) {
            licenceServer.trustInThisJvm();
            Chain chain = Chain.toActivationScreen("validation");
            View dialog = chain.dialogView("wsa.activate_with_code");
            View activate = dialog.findViewById(R.id.activate_button);
            assertFalse(activate.isEnabled());
            ((EditText) dialog.findViewById(R.id.activation_code_input)).setText("ABCD-EFGH");
            assertFalse(activate.isEnabled());

            assertFalse(SubscriptionNumber.isValid("ABCDEFGHJKLM"));
            FragmentActivity welcome = ActivationRefusedTest.activate(chain, "ABCD-EFGH-JKLM");
            assertTrue(Screens.texts(welcome).contains(UpdaterResult.getErrorMessage(-19, welcome)));
            assertTrue(licenceServer.requests.isEmpty());
        }
    }
}
