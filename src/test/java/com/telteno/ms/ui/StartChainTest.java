package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.Chain;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartChainTest {

    @Test
    public void launcherLeadsThroughSplashAndLicenceAgreementToActivation() throws Exception {
        Chain chain = Chain.fromLauncher("start");
        assertEquals(Arrays.asList(LauncherActivity.class, MainActivity.class, SplashScreenActivity.class,
                EulaActivity.class), chain.screens);

        chain.current.findViewById(R.id.eula_accept_button).performClick();
        chain.next();

        assertTrue(ApplicationSettings.getInstance().isLicenseAccepted());
        assertEquals(WelcomeScreenActivity.class, chain.current.getClass());
        View dialog = chain.dialogView("wsa.activate_with_code");
        assertEquals("Activate", ((TextView) dialog.findViewById(R.id.activate_button)).getText().toString());

        // "No code yet? Get Security" opens the purchase page
        TextView hint = (TextView) dialog.findViewById(R.id.activation_hint_link);
        ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class)[0].onClick(hint);
        Intent purchase = shadowOf(chain.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertTrue(purchase.getDataString(), purchase.getDataString().startsWith("http://127.0.0.1/"));
    }
}
