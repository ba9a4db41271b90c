package com.telteno.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telteno.core.feature.Feature;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence rules the start rests on: a fresh install is not activated; the expiry status by
 * remaining days (the seeded answer warns at 6 and 3 days); the offering each state gives.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private ExpirationInfo.Status statusWith(ServiceState state, int daysLeft) throws Exception {
        LicenceSeed.store(app, state, LicenceSeed.inDays(daysLeft));
        Screens.settle();
        return SubscriptionManager.getInstance().getExpirationInfo().status;
    }

    @Test
    public void licenceStateExpiryAndOffering() throws Exception {
        // a fresh install stores no answer: the default state reads as not activated
        assertEquals(ServiceState.Undefined, FsmsUpdateInformation.getInstance(app).getServiceState());
        assertEquals(ExpirationInfo.Status.NotActivated, SubscriptionManager.getInstance().getExpirationInfo().status);
        assertEquals(Feature.Offering.NONE, Feature.Offering.fromSubscription());

        assertEquals(ExpirationInfo.Status.Valid, statusWith(ServiceState.Valid, 30));
        assertEquals(Feature.Offering.FULL, Feature.Offering.fromSubscription());
        assertEquals(ExpirationInfo.Status.ExpiresSoon, statusWith(ServiceState.Valid, 5));
        assertEquals(ExpirationInfo.Status.ExpiresVerySoon, statusWith(ServiceState.Valid, 2));
        assertEquals(ExpirationInfo.Status.Expired, statusWith(ServiceState.Valid, -1));
        assertEquals(ServiceState.Expired, SubscriptionManager.getInstance().getServiceState());
        assertEquals(Feature.Offering.NONE, Feature.Offering.fromSubscription());

        statusWith(ServiceState.Trial, 30);
        assertEquals(Feature.Offering.FULL, Feature.Offering.fromSubscription());
        assertEquals(ExpirationInfo.Status.Free, statusWith(ServiceState.Free, -1));
        assertEquals(ServiceState.Free, SubscriptionManager.getInstance().getServiceState());
        assertEquals(Feature.Offering.FREE, Feature.Offering.fromSubscription());
    }
}
