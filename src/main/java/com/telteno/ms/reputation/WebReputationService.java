/*
 * Hosts a WebReputationManager for the service's lifetime. onCreate builds and starts it, every
 * start command asks it to refresh rules and re-checks the device for the
 * "action_update_imsi_state" action, onBind hands the manager out as the binder, and onDestroy
 * stops it.
 */
package com.telteno.ms.reputation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WebReputationService extends Service 
{
    private WebReputationManager manager;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        manager = new WebReputationManager(getApplicationContext());
        manager.start();
    }
    
    @Override
    public int onStartCommand(Intent p_intent, int p_flags, int p_startId) 
    {
        manager.refresh();

        if(p_intent != null && p_intent.getAction() != null && p_intent.getAction().equals("action_update_imsi_state"))
            manager.checkDeviceAllowed();

        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which the null check above handles.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
        manager.stop();
        manager = null;
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent p_intent)
    {
        return manager;
    }
}
