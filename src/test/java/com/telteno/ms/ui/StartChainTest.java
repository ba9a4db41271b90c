package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.telteno.ms.Chain;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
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
        assertTrue(chain.app instanceof MobileSecurityApplication);
        assertEquals(Arrays.asList(LauncherActivity.class, MainActivity.class, SplashScreenActivity.class,
                EulaActivity.class), chain.screens);

        chain.current.findViewById(R.id.eula_accept_button).performClick();
        chain.next();

        assertTrue(ApplicationSettings.getInstance().isLicenseAccepted());
        assertEquals(WelcomeScreenActivity.class, chain.current.getClass());
        assertNotNull(((FragmentActivity) chain.current).getSupportFragmentManager()
                .findFragmentByTag("wsa.activate_with_code"));
    }
}
