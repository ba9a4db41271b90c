/*
 * Creates an ActivityInterceptionManager with the service, returns it as the binder to every
 * client, and stops it on destruction so monitoring and its receivers end with the service.
 */
package com.telteno.activitymonitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ActivityInterceptionService extends Service {

    private ActivityInterceptionManager manager = null;

    //region Service
    //-------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new ActivityInterceptionManager(this);
    }

    @Override
    public void onDestroy() {
        manager.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return manager;
    }
    //-------------------------------------------------------------------------
    //endregion
}
