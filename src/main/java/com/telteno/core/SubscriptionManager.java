package com.telteno.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.common.BuildConfiguration;
import com.telteno.common.DateUtils;
import com.telteno.common.TimeSpan;
import com.telteno.common.TimeSpanUnit;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;
import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Singleton holding the cached subscription state; message 101 re-evaluates it on the main thread
 * and notifies listeners.
 */
public final class SubscriptionManager implements Handler.Callback
{
    public final Handler handler;

    public FsmsUpdateInformation updateInformation = null;
    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    /**
     * Do not use this. Use <code>SubscriptionManager.getInstance()</code> instead.
     */
    private SubscriptionManager()
    {
        // Field initializers, including application, run before this body, so application is
        // already set here.
        this.updateInformation = FsmsUpdateInformation.getInstance(this.application);
        this.listeners = new LinkedList<OnSubscriptionStatusListener>();
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    public static final SubscriptionManager getInstance()
    {
        return INSTANCE;
    }

    private ServiceState state = ServiceState.Undefined;

    private final ExpirationInfo expirationInfo = new ExpirationInfo();

    public final ServiceState getServiceState()
    {
        ServiceState state;
        FsmsUpdateInformation updateInfo;

        updateInfo = this.updateInformation;

        Date updateDate = updateInfo.getUpdateDate();
        state = updateInfo.getServiceState();

        Date currentTime = getCurrentDate(FClock.getInstance());

        // Undefined and Free never expire; other states turn Expired only once the date has passed
        // on a synced clock.
        if (state != ServiceState.Undefined && 
        	state != ServiceState.Free && 
        	currentTime.getTime() > updateDate.getTime() &&
        	FClock.isTimeSynced(this.application))
        {
            // Expired old subscription.
            state = ServiceState.Expired;
        }
        return state;
    }

    public final ExpirationInfo getExpirationInfo()
    {
        Date currentDate;
        Date updateDate;
        FClock clock = FClock.getInstance();
        FsmsUpdateInformation updateInfo;
        ServiceState state;
        boolean isExpired;
        int expirationNotificationDays;
        int expirationNotificationDaysVerySoon;

        updateInfo = this.updateInformation;
        state = updateInfo.getServiceState();
        updateDate = updateInfo.getUpdateDate();
        // Day thresholds for the two warnings come from getSubscriptionLength and getRetryCount.
        expirationNotificationDays = updateInfo.getSubscriptionLength();
        expirationNotificationDaysVerySoon = updateInfo.getRetryCount();

        ExpirationInfo info = new ExpirationInfo(ExpirationInfo.Status.Undefined, updateDate);

        if (state == ServiceState.Undefined)
        {
            info.status = ExpirationInfo.Status.NotActivated;
            return info;
        }
        else if (state == ServiceState.Free)
        {
            Assert.assertFalse(BuildConfiguration.getInstance().resources.getBoolean(R.bool.fixed_lic_apks));

            info.status = ExpirationInfo.Status.Free;
            return info;
        }

        currentDate = getCurrentDate(clock);
        isExpired = currentDate.after(info.expirationDate);
        // Subscribed is always treated as valid; other states stay valid while the date is ahead
        // or the clock is not synced.
        if (state == ServiceState.Subscribed ||
        	(state != ServiceState.Expired && (!isExpired || !FClock.isTimeSynced(this.application))))
        {
        	info.status = ExpirationInfo.Status.Valid;

        	boolean isShowingExpiringSoon = !BuildConfiguration.getInstance().resources.getString(R.string.show_expiring_soon_subscription_warning).isEmpty();
        	// With an empty warning string, Subscribed gets no countdown; other states still do.
        	boolean isSubscription = (!isShowingExpiringSoon && state == ServiceState.Subscribed);

        	if (!isSubscription)
        	{
	        	TimeSpan span = DateUtils.diffSpan(info.expirationDate, currentDate);
	        	// Days left until expiry; the very-soon threshold is tested first, so a count
	        	// within both gives ExpiresVerySoon.
	        	long spanUnitCount = TimeSpanUnit.scale(1, 86400000, span.milliseconds);
	
	        	if (spanUnitCount <= expirationNotificationDaysVerySoon)
	        	{
	        		info.status = ExpirationInfo.Status.ExpiresVerySoon;
	        	}
	        	else if (spanUnitCount <= expirationNotificationDays)
	        	{
	        		info.status = ExpirationInfo.Status.ExpiresSoon;
	        	}        	        	
	        	else if (isShowingExpiringSoon && state == ServiceState.Trial)
	        	{
	        		info.status = ExpirationInfo.Status.Trial;
	        	}
        	}
        }
        else
        {
        	// Reached only for the Expired state or a passed date on a synced clock.
        	if (isExpired || state == ServiceState.Expired)
        	{
        		info.status = ExpirationInfo.Status.Expired;
        	}
        }        
        return info;
    }

    private final MobileSecurityApplication application = MobileSecurityApplication.getInstance();
    private final LinkedList<OnSubscriptionStatusListener> listeners;

    public interface OnSubscriptionStatusListener
    {
        public void onStatusChanged(ServiceState state);
    }

    public final synchronized boolean addListener(OnSubscriptionStatusListener listener)
    {
        if ((listener != null) && (!this.listeners.contains(listener)))
        {
            return this.listeners.add(listener);
        }
        return false;
    }

    public final synchronized boolean removeListener(OnSubscriptionStatusListener listener)
    {
        if (listener != null)
        {
            return this.listeners.remove(listener);
        }
        else
        {
            return false;
        }
    }

    private synchronized void notifyListeners(ServiceState state)
    {
        for (OnSubscriptionStatusListener listener : this.listeners)
        {
            if (listener != null)
            {
                listener.onStatusChanged(state);
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        boolean result = false;

        switch (msg.what)
        {
            // Re-evaluate the subscription and notify listeners when it changed.
            case 101:
                ServiceState svcState = getServiceState();
                ExpirationInfo expInfo = getExpirationInfo();
                boolean notify = false;

                // Compared with the last cached values; the first run starts from Undefined.
                if (svcState != this.state)
                {
                    this.state = svcState;
                    notify = true;
                }
                if (expInfo.status != this.expirationInfo.status)
                {
                    this.expirationInfo.status = expInfo.status;

                    Date newDate = expInfo.expirationDate;

                    if (newDate == null)
                    {
                        this.expirationInfo.expirationDate = newDate;
                    }
                    else
                    {
                        // A copy keeps later changes to the returned date from altering the cache.
                        this.expirationInfo.expirationDate = (Date)newDate.clone();
                    }
                    notify = true;
                }
                if (notify)
                {
                    notifyListeners(this.state);
                }
                // While a warning status persists unchanged, every evaluation starts the
                // protection service again.
                if (!notify && ((expInfo.status == ExpirationInfo.Status.ExpiresSoon) ||
                                (expInfo.status == ExpirationInfo.Status.ExpiresVerySoon)))
                {
                    ProtectionService.start(this.application);
                }
                return true;

            default:
                break;
        }
        return result;
    }

    // Uses the clock's fixed time when one is set, otherwise the NTP time.
    private Date getCurrentDate(FClock clock)
    {
        // -1000 marks that no fixed time is set.
        if (clock.fixedTime != -1000L)
        {
            return new Date(clock.fixedTime);
        }
        Ntp ntp = Ntp.getInstance(this.application);
        return ntp.getCurrentDate();
    }
}
