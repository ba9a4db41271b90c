package com.telteno.applicationcontrol;

import android.app.IntentService;
import android.content.Intent;

import com.telteno.core.RuntimeEngine;

/**
 * Keeps the application control list in step with installed packages, as reported by
 * OnPackagesModifiedReceiver.
 */
public class ApplicationControlService extends IntentService {

    static final String EXTRA_PACKAGE_NAME =
            "com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME";

    public ApplicationControlService() {
        super("ApplicationControlService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_PACKAGE_NAME)) {
            return;
        }
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        IApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();

        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // an update removes and adds the package again; its settings stay
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                appControl.removePackage(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // isBlocked: the package is not listed yet; it is listed as allowed, as the list
            // is first filled
            if (appControl.isBlocked(packageName)) {
                appControl.setAccessMode(packageName, IApplicationControl.AccessMode.AllowAlways);
            }
        }
    }
}
