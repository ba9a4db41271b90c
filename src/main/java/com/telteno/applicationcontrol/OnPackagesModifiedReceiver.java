/*
 * Forwards package broadcasts to ApplicationControlService. It takes the package name from the
 * intent's data URI and ignores events about this app itself. It then starts the service with a
 * copy of the broadcast intent, adding the package name as an extra.
 */
package com.telteno.applicationcontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;

public class OnPackagesModifiedReceiver
  extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // For a data URI such as package:com.example.app, this yields com.example.app.
    String packageName = intent.getData().getSchemeSpecificPart();
    if (packageName == null) {
      return;
    }
    if (packageName.equals(context.getPackageName())) {
      return;
    }
    MobileSecurityApplication app = MobileSecurityApplication.getInstance();
    Intent serviceIntent = new Intent(intent);
    
    ComponentName serviceComponent = new ComponentName(app, ApplicationControlService.class);
    
    serviceIntent.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", packageName);
    serviceIntent.setComponent(serviceComponent);
    
    context.startService(serviceIntent);
  }
}
