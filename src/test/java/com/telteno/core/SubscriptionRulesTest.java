package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telteno.core.feature.Feature;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the start rests on: the stored licence state, the expiry status by remaining days
 * (warning 6, critical 3 days in the seeded answer), the offering it gives, and the activation
 * code pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private ExpirationInfo.Status statusWith(ServiceState state, int daysLeft) throws Exception {
        LicenceSeed.store(app, state, LicenceSeed.inDays(daysLeft));
        Screens.settle();
        return SubscriptionManager.getInstance().getExpirationInfo().status;
    }

    @Test
    public void freshInstallIsNotActivatedAndOffersNothing() {
        assertEquals(ServiceState.Undefined, FsmsUpdateInformation.getInstance(app).getServiceState());
        assertEquals(ExpirationInfo.Status.NotActivated, SubscriptionManager.getInstance().getExpirationInfo().status);
        assertEquals(Feature.Offering.NONE, Feature.Offering.fromSubscription());
    }

    @Test
    public void expiryStatusFollowsTheRemainingDays() throws Exception {
        assertEquals(ExpirationInfo.Status.Valid, statusWith(ServiceState.Valid, 30));
        assertEquals(ExpirationInfo.Status.ExpiresSoon, statusWith(ServiceState.Valid, 5));
        assertEquals(ExpirationInfo.Status.ExpiresVerySoon, statusWith(ServiceState.Valid, 2));
        assertEquals(ExpirationInfo.Status.Expired, statusWith(ServiceState.Valid, -1));
        assertEquals(ServiceState.Expired, SubscriptionManager.getInstance().getServiceState());
    }

    @Test
    public void offeringFollowsTheServiceState() throws Exception {
        statusWith(ServiceState.Trial, 30);
        assertEquals(Feature.Offering.FULL, Feature.Offering.fromSubscription());
        statusWith(ServiceState.Free, 30);
        assertEquals(Feature.Offering.FREE, Feature.Offering.fromSubscription());
        statusWith(ServiceState.Subscribed, -1);
        assertEquals(Feature.Offering.NONE, Feature.Offering.fromSubscription());
    }

    @Test
    public void activationCodeIsThreeGroupsOfFourWithOptionalHyphens() {
        assertTrue(UiHelper.activationCodePattern.matcher("ABCD-EFGH-1234").matches());
        assertTrue(UiHelper.activationCodePattern.matcher("ABCDEFGH1234").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("ABCD-EFGH-123").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("abcd-efgh-1234").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("").matches());
    }
}
