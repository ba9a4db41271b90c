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
 * "Forgot security code": the reset request goes to the reset URL of the licence state and its
 * answer is shown.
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

    @Test
    public void resetRequestGoesToTheResetUrlAndItsAnswerIsShown() throws Exception {
        ApplicationSettings.getInstance().writeString(ApplicationSettings.Key.EMAIL_ADDRESS, "owner@example.com");
        ActivityController<ForgotSecurityCodeActivity> controller = Robolectric.buildActivity(ForgotSecurityCodeActivity.class).create().start();
        final FragmentActivity page = controller.get();
        Intent check = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UpdateHelperActivity.class.getName(), check.getComponent().getClassName());
        // the update check's screen reports that the subscription check went through
        shadowOf(page).receiveResult(check, Activity.RESULT_OK, null);
        controller.resume().postResume();
        host.settle();

        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("forgot_sec_code_dlg");
        dialog.getView().findViewById(R.id.forgot_security_code_dialog_reset_button).performClick();
        assertTrue(host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        }));

        AntiTheftReplyServer.Request reset = host.server.requests().get(0);
        assertEquals("POST", reset.method);
        assertEquals("/at/reset", reset.path);
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(host.app);
        assertEquals(info.getDownloadUrl(), reset.fields.get("KEY"));
        assertEquals(info.getLicenseKey(), reset.fields.get("AVS_ID_CODE"));
        assertEquals(host.app.getString(R.string.androidp_antitheft_reset_device_password_ok), ShadowToast.getTextOfLatestToast());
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
