/*
 * Forwards the user-present broadcast to the SIM handler and to RemoteATService, but only after
 * the full version has finished its first run. The first-run test accepts either a saved date in
 * ApplicationSettings or a disabled OnBootReceiver component; otherwise the broadcast is ignored.
 */
package com.telteno.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.common.DateUtils;
import com.telteno.common.Utility;
import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.SimHandler;
import com.telteno.ms.settings.ApplicationSettings;

public class OnKeyguardGoneReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      MobileSecurityApplication app =
            (MobileSecurityApplication)MobileSecurityApplication.getInstance();
      // Either condition is enough: a set saved date passes even while OnBootReceiver is still
      // enabled.
      boolean isFullVersionFirstApplicationRunDone =
            !DateUtils.isUnset(ApplicationSettings.getInstance().getSavedDate()) ||
            !Utility.isComponentEnabled(app, new ComponentName(app, OnBootReceiver.class));
      
      if (!isFullVersionFirstApplicationRunDone) {
         return;
      }
      
      // Any other action delivered to this receiver is ignored.
      if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
         SimHandler.getInstance(context).handleUserPresent();
         // RemoteATService is told through a custom action string, after SimHandler has handled
         // the event.
         Intent rATIntent = new Intent(context, RemoteATService.class);
         rATIntent.setAction("com.telteno.ms.remote.at.USER_PRESENT");
         context.startService(rATIntent);
      }
   }
}
