/*
 * Computes the subscription status text and icon once, in the constructor, from
 * SubscriptionManager's expiration info and service state, and stores them in two package-visible
 * fields for callers to read. An active status with days remaining gets a text chosen by the day
 * count and the service state. Expired, undefined or free status, or zero remaining days, fall
 * through to the activation-code, free-build, free-status or expired texts. The two resource ids
 * passed in supply the expired text and the expiring text that formats the day count.
 */
package com.telteno.ms.ui;

import android.content.res.Resources;

import com.telteno.common.BuildConfiguration;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.settings.ServiceState;

import java.text.DateFormat;
import java.util.Date;

/**
 * Provides information about subscription status that can be used
 * in panels and other parts of the UI to display the same information
 * about subscription state.
 *
 */
public final class SubscriptionStatusInfoProvider
{
  /**
   * Icon resource identifier for the current state.
   */
  int   iconResId;
  
  /**
   * String that describes current state.
   */
  String statusText;

  public SubscriptionStatusInfoProvider( Resources resources, 
                                         int subscriptionExpiredResId,
                                         int subscriptionExpiringResId )
  {
    SubscriptionManager subsManager = SubscriptionManager.getInstance();
      
    // by default states that subscription is active.
    int resId = R.drawable.icon_subscription_active;
    String statusString;
      
    // A value of zero or less always takes the else branch, whatever the status.
    long remainingDays = subsManager.getExpirationInfo().getRemainingDays();
      
    ExpirationInfo ei = subsManager.getExpirationInfo();
    
    if( remainingDays > 0
        && 
        ei.status != ExpirationInfo.Status.Expired &&
        ei.status != ExpirationInfo.Status.Undefined &&
        ei.status != ExpirationInfo.Status.Free )
    {
      // Exactly one day left shows the final-day text and the expiring icon, even for paid
      // subscriptions, because this check comes before the Subscribed one.
      if( remainingDays == 1 )
      {
        statusString = resources.getString( R.string.final_day );
        resId = R.drawable.icon_subscription_expiring;
      }
      else
      {
        if( subsManager.getServiceState() == ServiceState.Subscribed )
          // use this text for already paid subscriptions
          statusString = resources.getString( R.string.subscribed_to );
        else
        {
          Date expirationDate = subsManager.getExpirationInfo().expirationDate;
        
          // Example: 2000 days gives the subscribed text; 400 gives the future text with the date
          // in the default locale's style; 30 gives the trial text if resigned, else the caller's
          // expiring string with 30.
          if( remainingDays > 1825 ) // 5 years
            statusString = resources.getString( R.string.subscribed_to );
          
          else 
          if( remainingDays >= 365 ) // 1 year
          {
              statusString = resources.getString( R.string.subscribed_status_future, 
                              DateFormat.getDateInstance().format( expirationDate ) );
          }
          else
          {
            if( subsManager.getServiceState() == ServiceState.Resigned )
            {
              statusString = resources.getString( R.string.subscribed_status_trial, remainingDays );
            }
            else
            {            
              statusString = resources.getString( subscriptionExpiringResId, remainingDays );
            }
          }
        }
      }
    }
    else
    {
      // The order matters: activation-code-only builds win over free builds, which win over the
      // Free status.
      if(BuildConfiguration.getInstance().hasActivationCodeOnly()){
        statusString = resources.getString( 2131231350, resources.getString(R.string.ms_ActvCode));        
        resId = R.drawable.icon_subscription_expiring;
      }
      else
    if(BuildConfiguration.getInstance().resources.getBoolean(R.bool.isFree)==true){
      statusString = resources.getString(R.string.Subscr_Status_Free);
    }
    else if (ei.status == ExpirationInfo.Status.Free) {
      statusString = resources.getString(R.string.free);
      resId = R.drawable.icon_subscription_expiring;
    }
    else 
    {
      statusString = resources.getString( subscriptionExpiredResId );
      resId         = R.drawable.icon_subscription_expired;
    }
    }
    // The icon stays the active icon unless a branch changed it; for example, the free-build text
    // keeps it.
    iconResId = resId;
    statusText = statusString;
    
  }
  
}
