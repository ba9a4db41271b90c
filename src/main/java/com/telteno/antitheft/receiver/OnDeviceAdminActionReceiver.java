/*
 * Reacts to device-administrator changes for the anti-theft and parental-control features. When
 * removal of admin rights is requested, onDisableRequested records in two static flags which
 * features are active and returns a matching warning. onDisabled uses those flags to post
 * feature-off changes to the RuntimeEngine. onEnabled uses them to post feature-on changes when
 * admin rights return and a password exists. onPasswordChanged refreshes the anti-theft lock
 * state. The flags live only in memory and start false, so onEnabled and onDisabled see them as
 * false unless onDisableRequested ran earlier in the same process.
 */
package com.telteno.antitheft.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.antitheft.AntiTheft;
import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;

public class OnDeviceAdminActionReceiver extends DeviceAdminReceiver {

   /**
    * Written only by onDisableRequested and read by onEnabled and onDisabled during later
    * broadcasts; volatile so a write in one broadcast is visible to a later read.
    */
   private static volatile boolean antiTheftActive = false;
   private static volatile boolean parentalControlActive = false;

   @Override
   public void onEnabled(Context context, Intent intent) {
      Feature antiTheft = Feature.ANTI_THEFT;
      // A feature counts as enabled when its free or its full boolean resource is true and
      // isAvailable also reports true.
      boolean isAntiTheftEnabled =
            (context.getResources().getBoolean(antiTheft.freeResId) && antiTheft.isAvailable(context))
            || (context.getResources().getBoolean(antiTheft.fullResId) && antiTheft.isAvailable(context));
      // Re-enabling is posted only if the feature was active when removal was requested and a
      // password is set.
      if (isAntiTheftEnabled && antiTheftActive && FSMSPasswordUtility.hasPassword()) {
         RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_THEFT.ordinal(), true);
      }
      
      Feature parentalControl = Feature.PARENTAL_CONTROL;
      boolean isParentalControlEnabled =
            (context.getResources().getBoolean(parentalControl.freeResId) && parentalControl.isAvailable(context))
            || (context.getResources().getBoolean(parentalControl.fullResId) && parentalControl.isAvailable(context));
      if (isParentalControlEnabled && parentalControlActive && FSMSPasswordUtility.hasPassword()) {
         RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), true);
      }
   }

   @Override
   public CharSequence onDisableRequested(Context context, Intent intent) {      
      DeviceInformation.getSdkVersion();
      
      antiTheftActive = Feature.ANTI_THEFT.isActive(context);
      parentalControlActive = Feature.PARENTAL_CONTROL.isActive(context);
      
      // -1 means neither feature was active; returning null then lets admin removal proceed
      // without a warning dialog.
      int stringId = -1;
      if (antiTheftActive && parentalControlActive) {
         stringId = R.string.dm_warning_anti_theft_parental_control;
      } else if (antiTheftActive) {
         stringId = R.string.dm_warning_anti_theft;
      } else if (parentalControlActive) {
         stringId = R.string.dm_warning_parental_control;
      }
      if (stringId == -1) {
         return null;
      }
      
      return context.getString(stringId);
   }

   @Override
   public void onDisabled(Context context, Intent intent) {
      boolean isAdminRemovalReqestedFromSettings = PackageUtility.isAdminRemovalRequested();
      
      // When PackageUtility reports that admin removal was requested, no feature change is posted
      // at all.
      if (isAdminRemovalReqestedFromSettings) {
         return;
      }
      
      if (antiTheftActive) {
         int sdk = DeviceInformation.getSdkVersion();
         // Anti-theft is switched off only below Jelly Bean (API 16); on newer versions it is left
         // as it is after admin rights are lost.
         if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_THEFT.ordinal(), false);
         }
      }

      if (parentalControlActive) {
         RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), false);
      }
   }
   
   @Override
   public void onPasswordChanged(Context context, Intent intent) {
      Feature antiTheft = Feature.ANTI_THEFT;
      // Resources and availability are read from the application instance rather than from the
      // broadcast context.
      Context msApp = MobileSecurityApplication.getInstance();
      if ((msApp.getResources().getBoolean(antiTheft.freeResId) && antiTheft.isAvailable(msApp))
            || (msApp.getResources().getBoolean(antiTheft.fullResId) && antiTheft.isAvailable(msApp))) {
         AntiTheft.getInstance().getLockFeature2().refreshState(true);
      }
   }
}
