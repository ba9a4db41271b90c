package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.ForgotSecurityCodeActivity;
import com.telteno.ms.ui.UpdateHelperActivity;
import com.telteno.servers.AntiTheftReplyServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * "Forgot security code": the reset request goes to the reset URL of the licence state, once
 * however often reset is pressed, and its answer is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotCodeTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.armed();
    }

    /** The page with its reset dialog, after the update check's screen reported success. */
    private ActivityController<ForgotSecurityCodeActivity> openResetDialog() throws Exception {
        ApplicationSettings.getInstance().writeString(ApplicationSettings.Key.EMAIL_ADDRESS, "owner@example.com");
        ActivityController<ForgotSecurityCodeActivity> controller = Robolectric.buildActivity(ForgotSecurityCodeActivity.class).create().start();
        FragmentActivity page = controller.get();
        Intent check = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UpdateHelperActivity.class.getName(), check.getComponent().getClassName());
        // the update check's screen reports that the subscription check went through
        shadowOf(page).receiveResult(check, Activity.RESULT_OK, null);
        controller.resume().postResume();
        host.settle();
        return controller;
    }

    private static void pressReset(FragmentActivity page) {
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("forgot_sec_code_dlg");
        dialog.getView().findViewById(R.id.forgot_security_code_dialog_reset_button).performClick();
    }

    private static Callable<Boolean> finishing(final FragmentActivity page) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        };
    }

    @Test
    public void resetRequestGoesToTheResetUrlAndItsAnswerIsShown() throws Exception {
        FragmentActivity page = openResetDialog().get();
        pressReset(page);
        assertTrue(host.await(finishing(page)));

        AntiTheftReplyServer.Request reset = host.server.requests().get(0);
        assertEquals("POST", reset.method);
        assertEquals("/at/reset", reset.path);
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(host.app);
        assertEquals(info.getDownloadUrl(), reset.fields.get("KEY"));
        assertEquals(info.getLicenseKey(), reset.fields.get("AVS_ID_CODE"));
        assertEquals(host.app.getString(R.string.androidp_antitheft_reset_device_password_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPressedAgainOnTheReshownDialogIsSentOnce() throws Exception {
        ActivityController<ForgotSecurityCodeActivity> controller = openResetDialog();
        FragmentActivity page = controller.get();
        pressReset(page);
        // the user leaves the page and comes back before the answer is in, and presses reset on
        // the dialog shown again
        controller.pause().resume().postResume();
        page.getSupportFragmentManager().executePendingTransactions();
        pressReset(page);
        assertTrue(host.await(finishing(page)));
        assertEquals(1, host.server.awaitRequests(2, 2000).size());
    }

    @Test
    public void withoutAnEmailAddressTheAccountPageOpens() {
        ApplicationSettings.getInstance().writeString(ApplicationSettings.Key.EMAIL_ADDRESS, "");
        FragmentActivity page = Robolectric.buildActivity(ForgotSecurityCodeActivity.class).create().get();
        Intent account = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, account.getAction());
        assertEquals("http://127.0.0.1/account", account.getDataString());
        assertTrue(page.isFinishing());
    }
}
